/*
 * Presents a window for importing sales-order candidates: a filter panel, a candidate grid backed
 * by candidateDataSet, and a result grid backed by sloDataSet that lists the SLO numbers created.
 * Remote work runs through the shared wireWorker: a worker does the call, and then a hook,
 * corrector, resumer or cleaner applies the outcome. On opening, the frame reads the default
 * filter span and the SALES_ORDER_ADD permission, and closes itself if that fails or the
 * permission is denied. Refresh asks the SalesOrder service for candidates using the filter tree.
 * Import confirms each selected PSO_NUM, moves each confirmed one out of the candidates and adds
 * its SLO number to the results, from which the detail action opens a SalesOrderFrame.
 */
package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.sales.order.intf.SalesOrder;
import com.jalratro.crosslink.types.Global;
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

public class SalesOrderImportFrame extends FunctionFrame {

	public SalesOrderImportFrame() {
		super();
		setBounds(0, 0, 600, 400);

		// Builds the components first because the filterPanel and candidateDataSet used below are
		// created inside buildComponents.
		buildComponents();

		filterPanel.topGap = 0;
		filterPanel.bottomGap = 1;
		filterPanel.leftGap = 1;
		filterPanel.rightGap = 1;

		filterPanel.addLayoutListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
			}
		});

		// The config key is the class path plus the panel name, for example
		// "com/jalratro/crosslink/sales/order/client/SalesOrderImportFrame#dataSetFilterPanel".
		filterPanel.loadConfig(candidateDataSet, this.getClass().getName()
				.replace('.', '/') + "#" + filterPanel.getName());

		pack();

		addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameOpened(InternalFrameEvent arg0) {
				// Startup work is started only once the frame is opened, so the desktop and panels
				// it attaches to already exist.
				wireWorker.attachDesktop(getTitle(),
						3, bottomCenterPanel,
						new Component[] { toolBar, candidateScrollPane });
				wireWorker.setHook(new WireWorker.Hook() {
					public void hook(Object result) {
						// Each callback clears all three callbacks first, so later runs of the
						// shared wireWorker do not reuse these startup handlers.
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						boolean succeeded = true;

						try {
							applyHookResult(result);

							// The initializer is installed only after loadDefaultDays has run, so
							// initializeFilter sees the loaded day count.
							filterPanel.initializer = new DataSetFilterPanel.Initializer() {
								public void initialize(DataSet filterDataSet) {
									initializeFilter(filterDataSet);
								}
							};
							filterPanel.initializeFilter();
						} catch (Exception e) {
							succeeded = false;
							JOptionPane.showMessageDialog(
									SalesOrderImportFrame.this,
									ExceptionFormat.format(e), getTitle(),
									JOptionPane.ERROR_MESSAGE);
						}

						// The frame closes when the user lacks add permission or when setup threw;
						// otherwise the buttons are enabled to match the empty grids.
						if (!addAllowed || succeeded == false) {
							fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						} else {
							updateButtonStates();
						}
					}
				});
				wireWorker.setCorrector(new WireWorker.Corrector() {
					public void correct(Throwable t) {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						// A failed startup call also closes the frame, because the permission and
						// default days were never established.
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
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
						// Reads the default day count first and then sets addAllowed; the hook
						// relies on both being set by the time it runs.
						Object result = loadDefaultDays();

						checkAddPermission();

						return result;
					}
				});
				wireWorker.start();
			}

			public void internalFrameClosing(InternalFrameEvent arg0) {
				// With DO_NOTHING_ON_CLOSE set, this listener does the closing: it interrupts any
				// pending remote call and then disposes the frame.
				wireWorker.interrupt();

				dispose();
			}

			public void internalFrameClosed(InternalFrameEvent arg0) {
				// When the toolbar's top-level ancestor is a Window, that window is disposed along
				// with the frame.
				Container parent = toolBar.getTopLevelAncestor();

				if (parent instanceof Window) {
					((Window) parent).dispose();
				}
			}
		});

		// Keeps the import action in step with the selection, since import needs at least one
		// selected row.
		candidateTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				updateButtonStates();
			}
		});
	}

	/**
	 * Loads DEFAULT_DAYS_IN_DOC_FILTER as an integer; if the parameter is missing or not a number,
	 * defaultFilterDays keeps its initial value of 1. Always returns null.
	 */
	private Object loadDefaultDays() throws Exception {
		try {
			defaultFilterDays = Integer.valueOf(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
			// Silently ignored
		}

		return null;
	}

	private void applyHookResult(Object obj) throws Exception {
	}

	/**
	 * Prefills the document-date range so that it spans defaultFilterDays days ending today. With
	 * 7, TO_DATE is today and FROM_DATE is six days earlier; with 1, both are today; with 0 or
	 * less, nothing is set. Each bound is set only if the filter data set has that column.
	 */
	protected void initializeFilter(DataSet ds) {
		if (defaultFilterDays > 0) {
			Calendar date = Calendar.getInstance();

			String columnName = "DOC_DATE#TO_DATE";

			if (ds.hasColumn(columnName) != null) {
				// TO_DATE must be written before the calendar is shifted below, because both dates
				// come from the same Calendar instance.
				ds.setDate(columnName, new Date(date.getTimeInMillis()));
			}

			columnName = "DOC_DATE#FROM_DATE";

			if (ds.hasColumn(columnName) != null) {
				date.add(Calendar.DATE, -(defaultFilterDays - 1));

				ds.setDate(columnName, new Date(date.getTimeInMillis()));
			}
		}
	}

	private void checkAddPermission() throws Exception {
		VariantHolder statusHolder = new VariantHolder();

		// Stores the result in addAllowed, which the startup hook checks to decide whether the
		// frame stays open.
		addAllowed = SysUserPaHelper.validate(null, "SALES_ORDER_ADD",
				Global.UNKNOWN_ID, statusHolder);
	}

	private void updateButtonStates() {
		// Import needs an open data set and at least one selected row. The row-count label shows 0
		// when the candidate set is closed.
		if (candidateDataSet.isOpen()) {
			importAction.setEnabled(candidateTable.getSelectedRowCount() > 0);
			rowCountValue.setText(Integer.toString(candidateDataSet
					.getRowCount()));
		} else {
			importAction.setEnabled(false);
			rowCountValue.setText("0");
		}

		// True only when the result list holds at least one SLO number.
		boolean b = sloDataSet.isOpen() && sloDataSet.getRowCount() > 0;

		this.showSloAction.setEnabled(!b);
		this.showSloAction.setEnabled(b);
	}

	private CloseAction closeAction = new CloseAction();

	/**
	 * Closes by firing the same CLOSING event as the title-bar button, so both paths go through
	 * internalFrameClosing.
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this
					.getClass().getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/"
									+ "close.png")));
			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
					.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private RefreshAction refreshAction = new RefreshAction();

	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this
					.getClass().getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/"
									+ "refresh.png")));
			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
					.getDefault().getCaption("REFRESH"));
		}

		/**
		 * Clears both the candidates and the previous results before reloading, so the result list
		 * shows only imports made since the last refresh.
		 */
		public void actionPerformed(ActionEvent e) {
			candidateDataSet.empty();
			sloDataSet.empty();

			//Prepare filter
			HashMap filter = new HashMap();

			// The filter tree is sent to the service under the key "filter".
			filter.put("filter", filterPanel.buildFilterTree());

			// Returning here drops the request and leaves both data sets empty until the next
			// refresh.
			if (!wireWorker.isIdle()) {
				return;
			}

			wireWorker.setWorker(new ListCandidateWorker(filter));
			wireWorker.setHook(new ListCandidateHook());
			wireWorker.setCorrector(new ListCandidateCorrector());
			wireWorker.setResumer(new ListCandidateResumer());
			wireWorker.start();
		}

		/**
		 * Calls SalesOrder.listCandidate with the filter map and returns the record set filled
		 * into the out-argument; a false return becomes a RemoteException carrying the service's
		 * error message.
		 */
		private class ListCandidateWorker implements WireWorker.Worker {
			private Object criteria;

			public ListCandidateWorker(Object criteria) {
				this.criteria = criteria;
			}

			public Object work() throws Throwable {
				//Instantiate a VariantHolder to hold out-arg rs
				VariantHolder rsHolder = new VariantHolder();

				// The holder is seeded with an empty TransientRecordSet for the service to fill.
				rsHolder.value = new TransientRecordSet();

				//Instantiate a VariantHolder to hold the out-arg errorMessage
				VariantHolder errorMessageHolder = new VariantHolder();

				//Construct an RMI proxy
				RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer()
						.getSession());

				//Get a stub of the intended interface
				SalesOrder ifc = proxy.newStub(SalesOrder.class);

				//Invoke
				if (!ifc.listCandidate(criteria, rsHolder, errorMessageHolder)) {
					//An error occurs:
					throw new RemoteException((String) errorMessageHolder.value);
				}

				//Return the out-arg rs
				return rsHolder.value;
			}
		}

		/**
		 * Loads the returned RecordSet into candidateDataSet and moves to its first row.
		 */
		private class ListCandidateHook implements WireWorker.Hook {
			public void hook(Object result) {
				wireWorker.setHook(null);
				wireWorker.setCorrector(null);
				wireWorker.setResumer(null);

				DataSetHelper.loadFromRecordSet(candidateDataSet,
						(RecordSet) result);
				candidateDataSet.first();

				updateButtonStates();
			}
		}

		/**
		 * On failure or resume, only the button states are refreshed; the candidate set stays
		 * empty.
		 */
		private class ListCandidateCorrector implements WireWorker.Corrector {
			public void correct(Throwable t) {
				wireWorker.setHook(null);
				wireWorker.setCorrector(null);
				wireWorker.setResumer(null);

				updateButtonStates();
			}
		}

		private class ListCandidateResumer implements WireWorker.Resumer {
			public void resume() {
				wireWorker.setHook(null);
				wireWorker.setCorrector(null);
				wireWorker.setResumer(null);

				updateButtonStates();
			}
		}
	}

	private ImportAction importAction = new ImportAction();

	private class ImportAction extends AbstractAction {
		ImportAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), // name
					null); // icon
			this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this
					.getClass().getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/"
									+ "import.png")));
			this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
					.getDefault().getCaption("IMPORT"));
		}

		public void actionPerformed(ActionEvent e) {
			// No selection means nothing to confirm.
			if (candidateTable.getSelectedRow() < 0) {
				return;
			}

			// The keys are the selected PSO numbers; each value stays null until that PSO is
			// confirmed and then holds its new SLO number. Selecting two rows with the same
			// PSO_NUM yields one key, so each PSO is confirmed once.
			final HashMap psoNumMap = new HashMap();
			DataRow dr = new DataRow(candidateDataSet);

			for (int selectedRow : candidateTable.getSelectedRows()) {
				// Reads each row through the table's data set into the reused DataRow, so dr holds
				// only the current row's values.
				candidateTable.getDataSet().getDataRow(selectedRow, dr);
				psoNumMap.put(dr.getString("PSO_NUM"), null); //see WireWorker.Cleaner comments below
			}

			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					//Instantiate a VariantHolder to hold the out-arg sloNum
					VariantHolder sloNumHolder = new VariantHolder();

					//Instantiate a VariantHolder to hold the out-arg errorMessage
					VariantHolder errorMessageHolder = new VariantHolder();

					//Construct an RMI proxy
					RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer()
							.getSession());

					//Get a stub of the intended interface
					SalesOrder ifc = proxy
							.newStub(SalesOrder.class);

					//Invoke
					for (Object psoNum : psoNumMap.keySet()) {
						// Stops at the first PSO the service rejects. Entries confirmed before it
						// already hold their SLO numbers, while that PSO and any after it stay
						// null.
						if (!ifc.confirmCandidate((String) psoNum, sloNumHolder,
								errorMessageHolder)) {
							//An error occurs:
							throw new RemoteException(
									(String) errorMessageHolder.value);
						}
						// The SLO number is read from element 1 of the array the service puts into
						// sloNumHolder.
						psoNumMap.put((String) psoNum, new String(
								(String) ((Object[]) sloNumHolder.value)[1]));
					}

					return null;
				}
			});
			// The cleaner, not a hook, applies the outcome, so confirmed PSOs are moved even when
			// the loop stopped on an error.
			wireWorker.setCleaner(new WireWorker.Cleaner() {
				public void clean() {
					// Clears itself so that a later refresh or startup run does not repeat this
					// cleanup.
					wireWorker.setCleaner(null);

					//A PSO whose value is still null was not imported;
					//the others are removed from the candidates and their SLO numbers listed.

					DataRow dr = new DataRow(candidateDataSet,
							new String[] { "PSO_NUM" });

					// For each confirmed PSO, the candidate row with that PSO_NUM is deleted if
					// found, and the SLO number is added to the result list either way.
					for (Object psoNum : psoNumMap.keySet()) {
						if (psoNumMap.get((String) psoNum) != null) {
							dr.setString("PSO_NUM", (String) psoNum);

							if (candidateDataSet.locate(dr, 32)) {
								candidateDataSet.deleteRow();
							}

							sloDataSet.insertRow(false);
							sloDataSet.setString("SLO_NUM", (String) (psoNumMap
									.get(psoNum)));
							sloDataSet.post();
						}
					}

					updateButtonStates();
				}
			});
			wireWorker.start();
		}
	}

	private ShowSloAction showSloAction = new ShowSloAction();

	private class ShowSloAction extends AbstractAction {
		ShowSloAction() {
			// Labelled with the DETAIL pop-up caption and bound to the detail button.
			super(DataModel.getDefault().getPopUp("DETAIL"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Opens the order for the current row of the result grid; with no results there is
			// nothing to show.
			if (sloDataSet.isEmpty()) {
				return;
			}

			SalesOrderFrame frame = new SalesOrderFrame();

			//Construct criteria
			ConditionTree condition = new ConditionTree();
			// Builds a one-leaf condition that matches SLO_NUM equal to the selected result;
			// SalesOrderFrame receives it through show.
			ConditionLeafNode root = new ConditionLeafNode("SLO_NUM",
					22, "=");

			root.setString(sloDataSet.getString("SLO_NUM"));
			condition.setRoot(root);

			frame.show(SalesOrderImportFrame.this, condition);
		}
	}

	/**
	 * Shared by startup, refresh and import. Each run installs its own callbacks and clears them
	 * when done, so only one set is active at a time.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	/**
	 * Starts true and is replaced by the startup permission check; false makes the startup hook
	 * close the frame.
	 */
	private boolean addAllowed = true;
	/**
	 * Length of the default document-date filter, counting today; 1 unless the system parameter
	 * supplies another value.
	 */
	private int defaultFilterDays = 1;

	private JToolBar toolBar;
	private JButton closeButton;
	private JButton refreshButton;
	private JButton importButton;
	private JPanel bottomPanel;
	private JPanel bottomCenterPanel;
	private JPanel statusPanel;
	private JLabel rowCountLabel;
	private JLabel rowCountValue;
	private JPanel centerPanel;
	private DataSetFilterPanel filterPanel;
	private JPanel candidatePanel;
	private TableScrollPane candidateScrollPane;
	private JdbTable candidateTable;
	/**
	 * Holds the PSO candidates returned by listCandidate; its PSO_NUM column is what import reads
	 * and locates.
	 */
	private StorageDataSet candidateDataSet;
	private JPanel resultPanel;
	private TableScrollPane resultScrollPane;
	private JdbTable resultTable;
	/**
	 * Holds one SLO_NUM row per successful import since the last refresh.
	 */
	private StorageDataSet sloDataSet;
	private JPanel resultButtonPanel;
	private JButton detailButton;

	private void buildComponents() {
		//new data model
		candidateDataSet = new StorageDataSet();

		Column psoNumColumn = new Column();
		psoNumColumn.setModel("PSO.PSO_NUM");

		Column docDateColumn = new Column();
		docDateColumn.setModel("PSO.DOC_DATE");

		Column vendeeIdColumn = new Column();
		vendeeIdColumn.setVisible(0);
		vendeeIdColumn.setModel("PSC.VENDEE_ID");

		Column vendeeNumColumn = new Column();
		vendeeNumColumn.setModel("VENDEE.VENDEE_NUM");

		Column vendeeNameColumn = new Column();
		vendeeNameColumn.setModel("VENDEE.VENDEE_NAME");

		Column rcvWarehIdColumn = new Column();
		rcvWarehIdColumn.setVisible(0);
		rcvWarehIdColumn.setModel("PSO.RCV_WAREH_ID");

		Column rcvWarehNumColumn = new Column();
		rcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");

		Column rcvWarehNameColumn = new Column();
		rcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");

		Column delivWarehIdColumn = new Column();
		delivWarehIdColumn.setVisible(0);
		delivWarehIdColumn.setModel("PSO.DELIV_WAREH_ID");

		Column delivWarehNumColumn = new Column();
		delivWarehNumColumn.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

		Column delivWarehNameColumn = new Column();
		delivWarehNameColumn.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

		Column ttlQtyColumn = new Column();
		ttlQtyColumn.setModel("PSO.TTL_QTY");

		Column ttlBoxColumn = new Column();
		ttlBoxColumn.setModel("PSO.TTL_BOX");

		Column ttlValColumn = new Column();
		ttlValColumn.setModel("PSO.TTL_VAL");

		Column ttlTaxColumn = new Column();
		ttlTaxColumn.setModel("PSO.TTL_TAX");

		Column ttlMkvColumn = new Column();
		ttlMkvColumn.setModel("PSO.TTL_MKV");

		Column remarksColumn = new Column();
		remarksColumn.setModel("PSO.REMARKS");

		candidateDataSet.setColumns(new Column[] {
				psoNumColumn,
				docDateColumn,
				vendeeIdColumn, vendeeNumColumn, vendeeNameColumn,
				rcvWarehIdColumn, rcvWarehNumColumn, rcvWarehNameColumn,
				delivWarehIdColumn, delivWarehNumColumn, delivWarehNameColumn,
				ttlQtyColumn, ttlBoxColumn, ttlValColumn, ttlTaxColumn, ttlMkvColumn,
				remarksColumn });

		// Opened empty here so the grid and updateButtonStates can use it before any refresh.
		candidateDataSet.open();

		sloDataSet = new StorageDataSet();

		Column sloNumColumn = new Column();
		sloNumColumn.setModel("SLO.SLO_NUM");

		sloDataSet.setColumns(new Column[] {
				sloNumColumn });

		sloDataSet.open();

		// Self
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"IMPORTER_OF"), DataModel.getDefault().getCaption("SLO")));
		// Closing is left to the internal-frame listener, which interrupts the worker before
		// disposing.
		this.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		this.setClosable(true);
		this.setResizable(true);
		this.setIconifiable(true);
		this.setMaximizable(true);
		// toolBar
		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(toolBar, BorderLayout.NORTH);
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// Clears the caption that setAction copied from the action, so the toolbar shows only the
		// icon, with the caption kept as the tooltip.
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
		// bottomPanel
		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		getContentPane().add(bottomPanel, BorderLayout.PAGE_END);
		bottomCenterPanel = new JPanel();
		// The startup code passes this panel to wireWorker.attachDesktop.
		bottomPanel.add(bottomCenterPanel);
		statusPanel = new JPanel();
		GridBagLayout statusPanelLayout = new GridBagLayout();
		// Five-pixel margins around the single row holding the label and the count.
		statusPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		statusPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		statusPanel.setLayout(statusPanelLayout);
		bottomPanel.add(statusPanel, BorderLayout.EAST);
		rowCountLabel = new JLabel();
		rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		statusPanel.add(rowCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rowCountValue = new JLabel();
		rowCountValue.setText("0");
		statusPanel.add(rowCountValue, new GridBagConstraints(2, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
						0, 0, 0, 0), 0, 0));
		// centerPanel
		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		getContentPane().add(centerPanel, BorderLayout.CENTER);
		// filterPanel
		filterPanel = new DataSetFilterPanel();
		filterPanel.setName("dataSetFilterPanel");
		filterPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("FILTER_OPTION"), 0, 0, null, null));
		centerPanel.add(filterPanel, BorderLayout.PAGE_START);
		// candidatePanel
		candidatePanel = new JPanel();
		candidatePanel.setLayout(new BorderLayout());
		candidatePanel.setBorder(new TitledBorder(null,
				MessageFormat.format(DataModel.getDefault().getCaption(
						"LIST_OF"), DataModel.getDefault().getCaption(
								"CANDIDATE")), 0, 0, null, null));
		centerPanel.add(candidatePanel, BorderLayout.CENTER);
		// candidateScrollPane
		candidateScrollPane = new TableScrollPane();
		candidatePanel.add(candidateScrollPane);
		// listTable
		candidateTable = new JdbTable();
		candidateTable.setName("listTable");
		candidateTable.setEditable(false);
		candidateTable.setDataSet(candidateDataSet);
		candidateScrollPane.setViewportView(candidateTable);
		// Sized to 30 by 18 row heights, so the preferred size follows the table's row height.
		candidateScrollPane.setPreferredSize(new Dimension(candidateTable
				.getRowHeight() * 30, candidateTable.getRowHeight() * 18));
		// resultPanel
		resultPanel = new JPanel();
		resultPanel.setLayout(new BorderLayout());
		resultPanel.setBorder(new TitledBorder(null, MessageFormat
				.format(DataModel.getDefault().getCaption("LIST_OF"),
						DataModel.getDefault().getCaption("RESULT")), 0, 0, null, null));
		centerPanel.add(resultPanel, BorderLayout.EAST);
		// resultScrollPane
		resultScrollPane = new TableScrollPane();
		resultPanel.add(resultScrollPane, BorderLayout.CENTER);
		// resultTable
		resultTable = new JdbTable();
		resultTable.setName("resultTable");
		resultTable.setEditable(false);
		resultTable.setDataSet(sloDataSet);
		resultScrollPane.setViewportView(resultTable);
		// Narrower than the candidate grid at 6 row heights wide, since it shows only the SLO
		// number column.
		resultScrollPane.setPreferredSize(new Dimension(resultTable.getRowHeight() * 6,
				resultTable.getRowHeight() * 18));
		// resultButtonPanel
		resultButtonPanel = new JPanel();
		FlowLayout resultButtonPanelLayout = new FlowLayout();
		resultButtonPanelLayout.setAlignment(FlowLayout.RIGHT);
		resultButtonPanel.setLayout(resultButtonPanelLayout);
		resultPanel.add(resultButtonPanel, BorderLayout.SOUTH);
		// detailButton
		detailButton = new JButton();
		detailButton.setAction(showSloAction);
		resultButtonPanel.add(detailButton);
	}
}
