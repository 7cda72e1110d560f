/*
 * Lets a user pick sales return candidates from a server-filtered list and confirm them, moving
 * each confirmed one into a result list of the SRC_NUM the server returns for it. On opening, a
 * background run reads the default day span and checks the add permission, and the frame then
 * seeds the filter dates or closes itself. Refresh asks the server for candidates matching the
 * filter panel's tree and loads them into candidateSet. Import confirms the selected candidates on
 * the server, then deletes each confirmed candidate row and appends its number to resultSet. One
 * VisibleWireWorker runs all of these, so each run installs its own callbacks, and refreshState
 * keeps the buttons and the row count in step after every change.
 */
package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.sales.order.intf.SalesReturnContract;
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

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Internal frame whose close button does nothing by itself, so every close path goes through
 * internalFrameClosing, which interrupts the worker before disposing.
 */
public class SalesReturnContractImportFrame extends FunctionFrame {
	/**
	 * Toolbar close action. Firing INTERNAL_FRAME_CLOSING routes it through the same listener as
	 * the frame's own close button, so the worker is interrupted first.
	 */
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
					"com/jalratro/workbench/resources/buttons/close.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent evt) {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	/**
	 * Confirms the selected candidates on the server in the background, then moves each confirmed
	 * one from the candidate list to the result list.
	 */
	private class ImportAction extends AbstractAction {
		ImportAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
					"com/jalratro/workbench/resources/buttons/import.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
		}

		public void actionPerformed(ActionEvent evt) {
			// RTC_NUM of each selected candidate -> SRC_NUM confirmed for it
			final HashMap<String, Object> srcNumMap = new HashMap<String, Object>();

			// With no selection nothing is sent. refreshState also disables this action in that
			// case.
			if (candidateTable.getSelectedRow() < 0) {
				return;
			}

			DataRow row = new DataRow(candidateSet);
			// Each selected row is copied into the reusable DataRow. Two selected rows with the
			// same RTC_NUM give one map entry, so that candidate is confirmed once.
			for (int rowIndex : candidateTable.getSelectedRows()) {
				candidateTable.getDataSet().getDataRow(rowIndex, row);
				srcNumMap.put(row.getString("RTC_NUM"), null);
			}

			// Runs off the event thread. The map filled here is read by the cleaner afterwards.
			worker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {
					VariantHolder slcNumHolder = new VariantHolder();
					VariantHolder messageHolder = new VariantHolder();
					SalesReturnContract stub = (new RMIProxy(Consumer.getDefaultConsumer()
							.getSession())).newStub(SalesReturnContract.class);
					// Candidates are confirmed one at a time. The first refusal throws with the
					// server's message, so later keys stay mapped to null and earlier ones keep
					// the number already stored.
					for (String srcNum : srcNumMap.keySet()) {
						if (!stub.confirmCandidate(srcNum, slcNumHolder, messageHolder)) {
							throw new RemoteException((String) messageHolder.value);
						}
						// The confirmed number is taken from the second element of the array the
						// server puts in slcNumHolder.
						String slcNum = new String((String) ((Object[]) slcNumHolder.value)[1]);
						srcNumMap.put(srcNum, slcNum);
					}
					return null;
				}

			});
			// The cleaner removes itself first, so a later run that sets no cleaner does not
			// repeat this move.
			worker.setCleaner(new WireWorker.Cleaner() {

				public void clean() {
					worker.setCleaner(null);
					// A one-column DataRow keyed on RTC_NUM serves as the search pattern for
					// locate.
					DataRow row = new DataRow(candidateSet, new String[] { "RTC_NUM" });
					for (String rtcNum : srcNumMap.keySet()) {
						// Only keys that received a number are moved. For example, with keys A and
						// B where B is refused, only A ever gets a number, so only A leaves the
						// candidate list.
						if (srcNumMap.get(rtcNum) != null) {
							row.setString("RTC_NUM", rtcNum);
							if (candidateSet.locate(row, 32)) {
								candidateSet.deleteRow();
							}
							// The result row is appended even if the candidate row is no longer
							// found.
							resultSet.insertRow(false);
							resultSet.setString("SRC_NUM", (String) srcNumMap.get(rtcNum));
							resultSet.post();
						}
					}
					// Re-reads the selection and the row count after the rows change.
					refreshState();
				}

			});
			worker.start();
		}
	}

	/**
	 * Reloads the candidate list from the server using the current filter.
	 */
	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
					"com/jalratro/workbench/resources/buttons/refresh.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
		}

		public void actionPerformed(ActionEvent evt) {
			// Both lists start empty, so result rows from earlier imports are dropped on each
			// refresh.
			candidateSet.empty();
			resultSet.empty();
			HashMap<String, Object> criteria = new HashMap<String, Object>();
			// The filter panel's current settings become a condition tree, sent under the key
			// "filter".
			criteria.put("filter", filterPanel.buildFilterTree());

			// Only one server call runs at a time on the shared worker, so a click while it is
			// busy starts nothing.
			if (!worker.isIdle()) {
				return;
			}

			class RefreshWorker implements WireWorker.Worker {
				private Object criteria;

				public RefreshWorker(Object criteria) {
					this.criteria = criteria;
				}

				public Object work() throws Throwable {
					VariantHolder listHolder = new VariantHolder();
					// The holder starts with an empty TransientRecordSet. Whatever it holds after
					// the call is returned and reaches the hook as venue.
					listHolder.value = new TransientRecordSet();
					VariantHolder messageHolder = new VariantHolder();

					if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
							SalesReturnContract.class).listCandidate(criteria, listHolder, messageHolder)) {
						throw new RemoteException((String) (messageHolder.value));
					}

					return (listHolder.value);
				}

			}

			worker.setWorker(new RefreshWorker(criteria));

			// Runs with the worker's result. It clears all three callbacks so the next run on this
			// shared worker starts without them.
			class RefreshHook implements WireWorker.Hook {
				public void hook(Object venue) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);

					// Loads the record set into candidateSet and puts the cursor on its first row.
					DataSetHelper.loadFromRecordSet(candidateSet, (RecordSet) venue);
					candidateSet.first();

					refreshState();
				}
			}

			worker.setHook(new RefreshHook());

			// On failure or interruption the lists stay empty, and only the buttons and the count
			// are refreshed.
			class RefreshCorrector implements WireWorker.Corrector {
				public void correct(Throwable e) {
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
	 * Opens the contract frame for the result row under resultSet's cursor.
	 */
	private class ShowSlcAction extends AbstractAction {
		ShowSlcAction() {
			super(DataModel.getDefault().getPopUp("DETAIL"), null);
		}

		public void actionPerformed(ActionEvent evt) {
			if (resultSet.isEmpty()) {
				return;
			}

			SalesReturnContractFrame frame = new SalesReturnContractFrame();
			// The tree has a single leaf, SRC_NUM compared with "=" to that row's value, which
			// becomes the opened frame's condition.
			ConditionTree slcTree = new ConditionTree();
			ConditionLeafNode slcRoot = new ConditionLeafNode("SRC_NUM", 22, "=");
			slcRoot.setString(resultSet.getString("SRC_NUM"));
			slcTree.setRoot(slcRoot);

			frame.show(SalesReturnContractImportFrame.this, slcTree);
		}
	}

	/**
	 * Reads the DEFAULT_DAYS_IN_DOC_FILTER parameter. If reading or parsing it throws, defaultDays
	 * keeps its current value, 1 unless set before. Returns null, which becomes the venue of the
	 * opening hook.
	 */
	private Object loadDefaultDays() throws Exception {
		try {
			defaultDays = (new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"))).intValue();
		} catch (Exception e) {
		}
		return null;
	}

	private void acceptWork(Object venue) throws Exception {
	}

	/**
	 * Seeds the document date range to end today and to span defaultDays days, today included.
	 * Each bound is set only if the filter set has that column, and with defaultDays at zero or
	 * below nothing is set.
	 */
	protected void initializeFilter(DataSet filterSet) {
		if (defaultDays > 0) {
			java.util.Calendar calendar = java.util.Calendar.getInstance();
			String docDateTo = "DOC_DATE#TO_DATE";
			if (filterSet.hasColumn(docDateTo) != null) {
				// Today
				filterSet.setDate(docDateTo, new java.sql.Date(calendar.getTimeInMillis()));
			}
			String docDateFrom = "DOC_DATE#FROM_DATE";
			if (filterSet.hasColumn(docDateFrom) != null) {
				// Default days ago
				calendar.add(java.util.Calendar.DATE, -(defaultDays - 1));
				filterSet.setDate(docDateFrom, new java.sql.Date(calendar.getTimeInMillis()));
			}
		}
	}

	/**
	 * Length of the default date range in days; 1 covers today only.
	 */
	private int defaultDays = 1;

	/**
	 * Field initializers run before the constructor body, so these actions exist when buildUi
	 * binds them to buttons.
	 */
	private CloseAction closeAction = new CloseAction();
	private RefreshAction refreshAction = new RefreshAction();
	private ImportAction importAction = new ImportAction();
	private ShowSlcAction showSlcAction = new ShowSlcAction();

	/**
	 * One worker serves opening, refresh and import, with callbacks swapped in for each run.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();

	/**
	 * Runs inside the opening worker. A false result makes the opening hook close the frame.
	 */
	private void checkPermission() throws Exception {
		VariantHolder message = new VariantHolder();
		addPermitted = SysUserPaHelper.validate(null, "SALES_RETURN_CONTRACT_ADD", Global.UNKNOWN_ID, message);
	}

	/**
	 * Stays true until checkPermission stores the server's answer.
	 */
	private boolean addPermitted = true;

	/**
	 * Import is enabled only while candidateSet is open and at least one table row is selected.
	 * The count label shows candidateSet's row count, or 0 when the set is closed.
	 */
	private void refreshState() {
		if (candidateSet.isOpen()) {
			importAction.setEnabled(candidateTable.getSelectedRowCount() > 0);
			rowCountValue.setText(Integer.toString(candidateSet.getRowCount()));
		} else {
			importAction.setEnabled(false);
			rowCountValue.setText("0");
		}
		// The detail action ends enabled only when resultSet is open and holds at least one row,
		// because the second setEnabled call decides.
		boolean noData = resultSet.isOpen() && resultSet.getRowCount() > 0;
		showSlcAction.setEnabled(!noData);
		showSlcAction.setEnabled(noData);
	}

	/**
	 * Builds the two client-side data sets and the frame's layout. The data sets must exist before
	 * the tables are bound to them and before the constructor loads the filter config for
	 * candidateSet.
	 */
	private void buildUi() {
		candidateSet = new StorageDataSet();

		// Each column takes its definition from a TABLE.COLUMN model name. The RTC_NUM column is
		// what Import reads and searches by.
		Column rtcNum = new Column();
		rtcNum.setModel("RTC.RTC_NUM");

		Column docDate = new Column();
		docDate.setModel("RTC.DOC_DATE");

		Column vendeeId = new Column();
		vendeeId.setVisible(0);
		vendeeId.setModel("RTC.VENDEE_ID");

		Column vendeeNum = new Column();
		vendeeNum.setModel("VENDEE.VENDEE_NUM");

		Column vendeeName = new Column();
		vendeeName.setModel("VENDEE.VENDEE_NAME");

		Column vdeWarehId = new Column();
		vdeWarehId.setVisible(0);
		vdeWarehId.setModel("RTC.VDE_WAREH_ID");

		Column vdeWarehNum = new Column();
		vdeWarehNum.setModel("VDE_WAREH.VDE_WAREH_NUM");

		Column vdeWarehName = new Column();
		vdeWarehName.setModel("VDE_WAREH.VDE_WAREH_NAME");

		Column vdrWarehId = new Column();
		vdrWarehId.setVisible(0);
		vdrWarehId.setModel("RTC.VDR_WAREH_ID");

		Column vdrWarehNum = new Column();
		vdrWarehNum.setModel("VDR_WAREH.VDR_WAREH_NUM");

		Column vdrWarehName = new Column();
		vdrWarehName.setModel("VDR_WAREH.VDR_WAREH_NAME");

		Column ttlQty = new Column();
		ttlQty.setModel("RTC.TTL_QTY");

		Column ttlBox = new Column();
		ttlBox.setModel("RTC.TTL_BOX");

		Column ttlVal = new Column();
		ttlVal.setModel("RTC.TTL_VAL");

		Column ttlTax = new Column();
		ttlTax.setModel("RTC.TTL_TAX");

		Column ttlMkv = new Column();
		ttlMkv.setModel("RTC.TTL_MKV");

		Column remarks = new Column();
		remarks.setModel("RTC.REMARKS");

		// This array, not the creation order above, fixes the column order, so the VDR_WAREH
		// columns come before the VDE_WAREH ones.
		candidateSet.setColumns(new Column[] { rtcNum, docDate, vendeeId, vendeeNum, vendeeName, vdrWarehId,
				vdrWarehNum, vdrWarehName, vdeWarehId, vdeWarehNum, vdeWarehName, ttlQty, ttlBox, ttlVal, ttlTax,
				ttlMkv, remarks });
		candidateSet.open();

		resultSet = new StorageDataSet();

		Column srcNum = new Column();
		srcNum.setModel("SRC.SRC_NUM");

		// The result list holds only the SRC_NUM returned by each confirmation.
		resultSet.setColumns(new Column[] { srcNum });
		resultSet.open();

		setTitle(MessageFormat.format(DataModel.getDefault().getCaption("IMPORTER_OF"),
				DataModel.getDefault().getCaption("SRC")));
		// Closing is left to the internalFrameClosing listener, which interrupts the worker before
		// disposing.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setClosable(true);
		setResizable(true);
		setIconifiable(true);
		setMaximizable(true);
		toolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(toolBar, java.awt.BorderLayout.NORTH);
		closeButton = new javax.swing.JButton();
		closeButton.setAction(closeAction);
		closeButton.setText(""); // NOI18N
		toolBar.add(closeButton);
		toolBar.addSeparator();
		refreshButton = new javax.swing.JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText(""); // NOI18N
		toolBar.add(refreshButton);
		toolBar.addSeparator();
		importButton = new javax.swing.JButton();
		importButton.setAction(importAction);
		importButton.setText(""); // NOI18N
		toolBar.add(importButton);
		mainPanel = new javax.swing.JPanel();
		mainPanel.setLayout(new java.awt.BorderLayout());
		getContentPane().add(mainPanel, java.awt.BorderLayout.PAGE_END);
		contentPanel = new javax.swing.JPanel();
		mainPanel.add(contentPanel);
		statusPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout gridBagLayout = new java.awt.GridBagLayout();
		gridBagLayout.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		statusPanel.setLayout(gridBagLayout);
		mainPanel.add(statusPanel, java.awt.BorderLayout.EAST);
		rowCountLabel = new javax.swing.JLabel();
		rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT")); // NOI18N
		statusPanel.add(rowCountLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0d, 0.0d,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		rowCountValue = new javax.swing.JLabel();
		rowCountValue.setText("0"); // NOI18N
		statusPanel.add(rowCountValue, new java.awt.GridBagConstraints(2, 1, 1, 1, 0.0d, 0.0d,
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0),
				0, 0));
		centerPanel = new javax.swing.JPanel();
		centerPanel.setLayout(new java.awt.BorderLayout());
		getContentPane().add(centerPanel, java.awt.BorderLayout.CENTER);
		filterPanel = new DataSetFilterPanel();
		filterPanel.setName("dataSetFilterPanel"); // NOI18N
		filterPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(null,
				DataModel.getDefault().getCaption("FILTER_OPTION"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.DEFAULT_POSITION, (java.awt.Font) null, null));
		centerPanel.add(filterPanel, java.awt.BorderLayout.PAGE_START);
		candidatePanel = new javax.swing.JPanel();
		candidatePanel.setLayout(new java.awt.BorderLayout());
		candidatePanel.setBorder(javax.swing.BorderFactory.createTitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("LIST_OF"), DataModel.getDefault().getCaption("CANDIDATE")),
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION,
				(java.awt.Font) null, null));
		centerPanel.add(candidatePanel, java.awt.BorderLayout.CENTER);
		candidateScrollPane = new com.borland.dbswing.TableScrollPane();
		candidatePanel.add(candidateScrollPane);
		candidateTable = new JdbTable();
		candidateTable.setName("listTable"); // NOI18N
		candidateTable.setEditable(false);
		candidateTable.setDataSet(candidateSet);
		candidateScrollPane.setViewportView(candidateTable);
		// Sizes are given in row heights. With a 16-pixel row the candidate pane prefers 480 by
		// 288 pixels, and the result pane below prefers 96 by 288.
		candidateScrollPane.setPreferredSize(new Dimension(candidateTable.getRowHeight() * 30, candidateTable
				.getRowHeight() * 18));
		resultPanel = new javax.swing.JPanel();
		resultPanel.setLayout(new java.awt.BorderLayout());
		resultPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("LIST_OF"), DataModel.getDefault().getCaption("RESULT")),
				javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION,
				(java.awt.Font) null, null));
		centerPanel.add(resultPanel, java.awt.BorderLayout.EAST);
		resultScrollPane = new com.borland.dbswing.TableScrollPane();
		resultPanel.add(resultScrollPane, java.awt.BorderLayout.CENTER);
		resultTable = new JdbTable();
		resultTable.setName("resultTable"); // NOI18N
		resultTable.setEditable(false);
		resultTable.setDataSet(resultSet);
		resultScrollPane.setViewportView(resultTable);
		resultScrollPane.setPreferredSize(new Dimension(resultTable.getRowHeight() * 6, resultTable.getRowHeight() * 18));
		buttonPanel = new javax.swing.JPanel();
		java.awt.FlowLayout flowLayout = new java.awt.FlowLayout();
		flowLayout.setAlignment(java.awt.FlowLayout.RIGHT);
		buttonPanel.setLayout(flowLayout);
		resultPanel.add(buttonPanel, java.awt.BorderLayout.SOUTH);
		showSlcButton = new javax.swing.JButton();
		showSlcButton.setAction(showSlcAction);
		buttonPanel.add(showSlcButton);
	}

	private com.borland.dbswing.JdbTable candidateTable;
	private com.borland.dbswing.TableScrollPane candidateScrollPane;
	private javax.swing.JPanel candidatePanel;
	private DataSetFilterPanel filterPanel;
	private javax.swing.JLabel rowCountValue;
	private javax.swing.JLabel rowCountLabel;
	private javax.swing.JPanel centerPanel;
	private javax.swing.JPanel statusPanel;
	private javax.swing.JPanel contentPanel;
	private javax.swing.JPanel mainPanel;
	private javax.swing.JButton refreshButton;
	private javax.swing.JButton closeButton;
	private javax.swing.JToolBar toolBar;
	private javax.swing.JButton importButton;
	private javax.swing.JButton showSlcButton;
	private javax.swing.JPanel buttonPanel;
	private com.borland.dbswing.JdbTable resultTable;
	private com.borland.dbswing.TableScrollPane resultScrollPane;
	private javax.swing.JPanel resultPanel;
	private StorageDataSet resultSet;
	private StorageDataSet candidateSet;

	/**
	 * Builds the UI, restores the saved filter settings, and wires the open, close and selection
	 * listeners. The loading work starts only when the frame is opened.
	 */
	public SalesReturnContractImportFrame() {
		setBounds(0, 0, 600, 400);
		buildUi();

		filterPanel.topGap = 0;
		filterPanel.bottomGap = 1;
		filterPanel.leftGap = 1;
		filterPanel.rightGap = 1;
		filterPanel.addLayoutListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
			}
		});

		// The filter settings are stored under the class path plus the panel name, for example
		// "com/jalratro/crosslink/sales/order/client/SalesReturnContractImportFrame#dataSetFilterPanel".
		filterPanel.loadConfig(candidateSet, getClass().getName().replace('.', '/') + "#" + filterPanel.getName());

		pack();

		addInternalFrameListener(new InternalFrameAdapter() {
			@Override
			public void internalFrameOpened(InternalFrameEvent evt) {
				// Attaches the worker to this frame's content panel, toolbar and candidate pane so
				// its runs are shown there.
				worker.attachDesktop(getTitle(), 3, contentPanel, new Component[] {
						toolBar, candidateScrollPane });

				worker.setHook(new WireWorker.Hook() {
					public void hook(Object venue) {
						worker.setHook(null);
						worker.setCorrector(null);
						worker.setResumer(null);

						// permitted turns false if seeding the filter throws. The frame stays open
						// only when seeding succeeded and checkPermission allowed adding.
						boolean permitted = true;
						try {
							acceptWork(venue);
							// The initializer is set before initializeFilter is called, so the
							// panel can apply the default date range when it initializes.
							filterPanel.initializer = new DataSetFilterPanel.Initializer() {
								public void initialize(DataSet filterSet) {
									initializeFilter(filterSet);
								}
							};
							filterPanel.initializeFilter();
						} catch (Exception e) {
							permitted = false;
							JOptionPane.showMessageDialog(SalesReturnContractImportFrame.this, ExceptionFormat
									.format(e), getTitle(), JOptionPane.ERROR_MESSAGE);
						}
						if (addPermitted && (permitted)) {
							refreshState(); // Loaded
						} else {
							fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						}
					}
				});

				// A failed or interrupted opening load closes the frame.
				worker.setCorrector(new WireWorker.Corrector() {
					public void correct(Throwable e) {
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

				// Runs off the event thread. It reads the day span and then checks permission, and
				// loadDefaultDays catches its own exceptions.
				worker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						Object venue = loadDefaultDays();
						checkPermission();
						return venue; // Loaded
					}
				});
				worker.start();
			}

			@Override
			public void internalFrameClosing(InternalFrameEvent evt) {
				// Stops any running server call before the frame goes away.
				worker.interrupt();
				dispose();
			}

			@Override
			public void internalFrameClosed(InternalFrameEvent evt) {
				java.awt.Container container = toolBar.getTopLevelAncestor();
				if (container instanceof java.awt.Window) {
					((java.awt.Window) container).dispose();
				}
			}
		});

		// Import's enabled state follows the table selection.
		candidateTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {
				refreshState();
			}
		});
	}
}
