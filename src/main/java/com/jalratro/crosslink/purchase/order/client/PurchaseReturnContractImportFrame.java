/*
 * Shows purchase return contract candidates fetched from a remote service, lets the user import
 * selected ones, and lists the PRC numbers the server returns in a side table. When the frame
 * opens, the shared wire worker loads a day-count parameter and checks add permission in the
 * background. Its hook then installs the filter initializer and either enables the buttons or
 * closes the frame. Refresh and import reuse the same worker, each setting its own worker and
 * callbacks, and both use an RMI stub of PurchaseReturnContract. Import results move rows from
 * candidateSet to resultSet, which then drives the detail action.
 */
package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.purchase.order.intf.PurchaseReturnContract;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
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
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

/**
 * Internal frame with two local data sets: candidateSet feeds the left table and the filter panel,
 * and resultSet collects the numbers produced by import.
 */
public class PurchaseReturnContractImportFrame extends FunctionFrame {
	private JButton showSlcButton;
	private JPanel buttonPanel;
	private StorageDataSet resultSet;
	private JdbTable resultTable;
	private TableScrollPane resultScrollPane;
	private JPanel resultPanel;
	private StorageDataSet candidateSet;
	private JLabel rowCountValueLabel;
	private JLabel rowCountLabel;
	private JdbTable candidateTable;
	private TableScrollPane candidateScrollPane;
	private JPanel candidatePanel;
	private DataSetFilterPanel filterPanel;
	private JPanel centerPanel;
	private JPanel statusPanel;
	private JPanel mainPanel;
	private JPanel bottomPanel;
	private JButton importButton;
	private JButton refreshButton;
	private JButton closeButton;
	private JToolBar toolBar;

	/**
	 * The actions are created in field initializers, which run before the constructor body, so
	 * they already exist when initComponents binds the buttons to them.
	 */
	private CloseAction closeAction = new CloseAction();
	private RefreshAction refreshAction = new RefreshAction();
	private ImportAction importAction = new ImportAction();
	private ShowSlcAction showSlcAction = new ShowSlcAction();

	/**
	 * One worker serves the open-time load, refresh and import; each caller installs its own
	 * worker and callbacks before start.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	/**
	 * Starts true and is overwritten by checkAddPermission on the background thread; if it ends
	 * false, the open-time hook closes the frame.
	 */
	private boolean hasAddPermission = true;
	/**
	 * A value of -1 means no default range; initializeFilter acts only when this is above zero.
	 */
	private int defaultDays = -1;

	public PurchaseReturnContractImportFrame() {
		this.setBounds(0, 0, 600, 400);
		this.initComponents();

		// Set after initComponents, because that is where filterPanel is created.
		filterPanel.topGap = 0;
		filterPanel.bottomGap = 1;
		filterPanel.leftGap = 1;
		filterPanel.rightGap = 1;
		filterPanel
				.addLayoutListener(new java.beans.PropertyChangeListener() {
					public void propertyChange(java.beans.PropertyChangeEvent e) {
						// do nothing
					}
				});
		// The config key is the class name with dots turned into slashes, then "#" and the panel
		// name, for example ".../PurchaseReturnContractImportFrame#dataSetFilterPanel";
		// candidateSet already has its columns and is open at this point.
		filterPanel.loadConfig(candidateSet, this.getClass().getName().replace(
				'.', '/')
				+ "#" + filterPanel.getName());

		this.pack();

		this.addInternalFrameListener(new javax.swing.event.InternalFrameAdapter() {
			public void internalFrameOpened(javax.swing.event.InternalFrameEvent e) {
				wireWorker.attachDesktop(PurchaseReturnContractImportFrame.this.getTitle(), 3, PurchaseReturnContractImportFrame.this.mainPanel, new Component[] { PurchaseReturnContractImportFrame.this.toolBar, candidateScrollPane });

				// The hook receives the worker's result, which is null here; clearing all three
				// callbacks first stops a later refresh or import from inheriting them.
				wireWorker.setHook(new WireWorker.Hook() {
					public void hook(Object result) {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
						
						boolean isOK = true;
						try {
							applyResult(result);
							// The initializer is installed only after the worker finishes, so
							// initializeFilter sees the loaded defaultDays.
							filterPanel.initializer = new DataSetFilterPanel.Initializer() {
								public void initialize(DataSet dataSet) { initializeFilter(dataSet); }
							};
							filterPanel.initializeFilter();
						}
						catch (Exception e) {
							isOK = false;
							JOptionPane.showMessageDialog(
								PurchaseReturnContractImportFrame.this,
								com.jalratro.econnect.util.ExceptionFormat.format(e),
								PurchaseReturnContractImportFrame.this.getTitle(),
								JOptionPane.ERROR_MESSAGE
							);
						}
						// The frame stays usable only when permission was granted and the hook
						// raised no exception; otherwise the closing event interrupts the worker
						// and disposes the frame.
						if (hasAddPermission && isOK) {
			    			updateButtons();
						}
						else {
							fireInternalFrameEvent(javax.swing.event.InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						}
					}
				});
				// If the background load fails, the corrector clears the callbacks and closes the
				// frame instead of leaving it half set up.
				wireWorker.setCorrector(new WireWorker.Corrector() {
					public void correct(Throwable t) {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
						
						fireInternalFrameEvent(javax.swing.event.InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				wireWorker.setResumer(new WireWorker.Resumer() {
					public void resume() {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);

						fireInternalFrameEvent(javax.swing.event.InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				wireWorker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						 // loadDefaultDays swallows its own errors, so only a failure in the
						 // permission check reaches the corrector.
						 Object result = loadDefaultDays();
						 checkAddPermission();
						 return result;
					}
				});
				wireWorker.start();
			}

			// Because the default close operation is DO_NOTHING_ON_CLOSE, this handler is the path
			// that disposes the frame for the close button, the Close action and the callbacks
			// above.
			public void internalFrameClosing(javax.swing.event.InternalFrameEvent e) {
				wireWorker.interrupt();
				dispose();
			}
			
			// Disposes whatever Window is the toolbar's top-level ancestor once the frame is
			// closed.
			public void internalFrameClosed(javax.swing.event.InternalFrameEvent e) {
				Container toolBarParent = toolBar.getTopLevelAncestor();
				if (toolBarParent instanceof Window) {
					((Window) toolBarParent).dispose();
				}
			}
		});

		// Any change in table selection re-evaluates whether Import can be enabled.
		candidateTable.getSelectionModel().addListSelectionListener(new javax.swing.event.ListSelectionListener() {
			public void valueChanged(javax.swing.event.ListSelectionEvent e) {
				updateButtons();
			}
		});
	}

	/**
	 * Parses the parameter as an integer; a missing, null or non-numeric value throws inside the
	 * try, and defaultDays keeps -1. Returns null, which becomes the hook's result.
	 */
	private Object loadDefaultDays() throws Exception {
		try {
			String value = SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER");
			defaultDays = new Integer(value).intValue();
		}
		catch (Exception e) {
			// ignore
		}
		
		return null;
	}

	private void applyResult(Object result) throws Exception {
		// nothing to do
	}

	/**
	 * Fills the filter's date range so that it covers defaultDays days ending today. With
	 * defaultDays 7, TO_DATE is today and FROM_DATE is today minus 6, giving seven days inclusive.
	 * Each bound is set only if the filter data set has that column.
	 */
	protected void initializeFilter(DataSet dataSet) {
		if (defaultDays > 0) {
			java.util.Calendar calendar = java.util.Calendar.getInstance();
			String columnName = "DOC_DATE#TO_DATE";
			if (dataSet.hasColumn(columnName) != null) {
				dataSet.setDate(columnName, new java.sql.Date(calendar.getTimeInMillis()));
			}
			columnName = "DOC_DATE#FROM_DATE";
			if (dataSet.hasColumn(columnName) != null) {
				// The calendar has already been used for TO_DATE, so this subtracts from today; if
				// TO_DATE is absent it still starts from today.
				calendar.add(java.util.Calendar.DATE, -(defaultDays - 1));
				dataSet.setDate(columnName, new java.sql.Date(calendar.getTimeInMillis()));
			}
		}
	}
	
	/**
	 * Asks the permission helper about PURCHASE_RETURN_CONTRACT_ADD for Global.UNKNOWN_ID; the
	 * holder's value is not read afterwards.
	 */
	private void checkAddPermission() throws Exception {
		VariantHolder valueHolder = new VariantHolder();
		hasAddPermission = SysUserPaHelper.validate(null, "PURCHASE_RETURN_CONTRACT_ADD", Global.UNKNOWN_ID, valueHolder);
	}

	/**
	 * Import is enabled only when candidateSet is open and at least one table row is selected. The
	 * row-count label shows candidate rows, or "0" when the set is closed.
	 */
	private void updateButtons() {
		if (candidateSet.isOpen()) {
			importAction.setEnabled(candidateTable.getSelectedRowCount() > 0);
			rowCountValueLabel.setText(Integer.toString(candidateSet.getRowCount()));
		}
		else {
			importAction.setEnabled(false);
			rowCountValueLabel.setText("0");
		}
		boolean c = resultSet.isOpen() && resultSet.getRowCount() > 0;
		showSlcAction.setEnabled(! c);
		// This second call decides the final state: Show is enabled only when resultSet is open
		// and has at least one row.
		showSlcAction.setEnabled(c);
	}

	/**
	 * Builds both data sets, then the toolbar, the status bar and the filter, candidate and result
	 * panels.
	 */
	private void initComponents() {
		candidateSet = new StorageDataSet();
		// Each column is bound through a "TABLE.COLUMN" model string; the id columns get
		// setVisible(0) so they stay in the data set but are hidden.
		Column rtcNumColumn = new Column();
		rtcNumColumn.setModel("RTC.RTC_NUM");
		Column docDateColumn = new Column();
		docDateColumn.setModel("RTC.DOC_DATE");
		Column venderIdColumn = new Column();
		venderIdColumn.setVisible(0);
		venderIdColumn.setModel("RTC.VENDER_ID");
		Column venderNumColumn = new Column();
		venderNumColumn.setModel("VENDER.VENDER_NUM");
		Column venderNameColumn = new Column();
		venderNameColumn.setModel("VENDER.VENDER_NAME");
		Column vdeWarehIdColumn = new Column();
		vdeWarehIdColumn.setVisible(0);
		vdeWarehIdColumn.setModel("RTC.VDE_WAREH_ID");
		Column vdeWarehNumColumn = new Column();
		vdeWarehNumColumn.setModel("VDE_WAREH.VDE_WAREH_NUM");
		Column vdeWarehNameColumn = new Column();
		vdeWarehNameColumn.setModel("VDE_WAREH.VDE_WAREH_NAME");
		Column vdrWarehIdColumn = new Column();
		vdrWarehIdColumn.setVisible(0);
		vdrWarehIdColumn.setModel("RTC.VDR_WAREH_ID");
		Column vdrWarehNumColumn = new Column();
		vdrWarehNumColumn.setModel("VDR_WAREH.VDR_WAREH_NUM");
		Column vdrWarehNameColumn = new Column();
		vdrWarehNameColumn.setModel("VDR_WAREH.VDR_WAREH_NAME");
		Column ttlQtyColumn = new Column();
		ttlQtyColumn.setModel("RTC.TTL_QTY");
		Column ttlBoxColumn = new Column();
		ttlBoxColumn.setModel("RTC.TTL_BOX");
		Column ttlValColumn = new Column();
		ttlValColumn.setModel("RTC.TTL_VAL");
		Column ttlTaxColumn = new Column();
		ttlTaxColumn.setModel("RTC.TTL_TAX");
		Column ttlMkvColumn = new Column();
		ttlMkvColumn.setModel("RTC.TTL_MKV");
		Column remarksColumn = new Column();
		remarksColumn.setModel("RTC.REMARKS");
		// The array order sets the table's column order, so the VDR warehouse columns come before
		// the VDE ones even though they are created after them.
		candidateSet.setColumns(new Column[] {rtcNumColumn, docDateColumn, venderIdColumn, venderNumColumn, venderNameColumn, vdrWarehIdColumn, vdrWarehNumColumn, vdrWarehNameColumn, vdeWarehIdColumn, vdeWarehNumColumn, vdeWarehNameColumn, ttlQtyColumn, ttlBoxColumn, ttlValColumn, ttlTaxColumn, ttlMkvColumn, remarksColumn});
		// Opened empty so the table and filter panel can bind to it before any query runs.
		candidateSet.open();

		// Holds a single PRC_NUM column, filled only by the import cleaner.
		resultSet = new StorageDataSet();
		Column prcNumColumn = new Column();
		prcNumColumn.setModel("PRC.PRC_NUM");
		resultSet.setColumns(new Column[] {prcNumColumn});
		resultSet.open();

		setTitle(MessageFormat.format(DataModel.getDefault().getCaption("IMPORTER_OF"), DataModel.getDefault().getCaption("PRC")));
		// Clicks on the close box are routed to the internalFrameClosing listener instead of
		// closing the frame directly.
		setDefaultCloseOperation(javax.swing.JInternalFrame.DO_NOTHING_ON_CLOSE);
		setClosable(true);
		setResizable(true);
		setIconifiable(true);
		setMaximizable(true);
		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(toolBar, "North");
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// Clearing the text after setAction leaves an icon-only button; the tooltip still comes
		// from the action's SHORT_DESCRIPTION.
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
		bottomPanel.setLayout(new BorderLayout());
		// "Last" and "First" are the BorderLayout PAGE_END and PAGE_START constraint strings.
		getContentPane().add(bottomPanel, "Last");
		mainPanel = new JPanel();
		bottomPanel.add(mainPanel);
		statusPanel = new JPanel();
		final GridBagLayout layout = new GridBagLayout();
		// The outer rows and columns are 5-pixel margins around the label and value, which sit in
		// cells (1,1) and (2,1).
		layout.rowHeights = new int[] {5, 0, 5};
		layout.columnWidths = new int[] {5, 0, 0, 5};
		statusPanel.setLayout(layout);
		bottomPanel.add(statusPanel, "East");
		rowCountLabel = new JLabel();
		rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		statusPanel.add(rowCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		rowCountValueLabel = new JLabel();
		rowCountValueLabel.setText("0");
		statusPanel.add(rowCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		getContentPane().add(centerPanel, "Center");
		filterPanel = new DataSetFilterPanel();
		filterPanel.setName("dataSetFilterPanel");
		filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("FILTER_OPTION"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		centerPanel.add(filterPanel, "First");

		candidatePanel = new JPanel();
		candidatePanel.setLayout(new BorderLayout());
		candidatePanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"), DataModel.getDefault().getCaption("CANDIDATE")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		centerPanel.add(candidatePanel, "Center");
		candidateScrollPane = new TableScrollPane();
		candidatePanel.add(candidateScrollPane);
		candidateTable = new JdbTable();
		candidateTable.setName("listTable");
		candidateTable.setEditable(false);
		candidateTable.setDataSet(candidateSet);
		candidateScrollPane.setViewportView(candidateTable);
		// The size is measured in row heights: with 16-pixel rows, the candidate pane prefers 480
		// by 288 and the result pane below prefers 96 by 288.
		candidateScrollPane.setPreferredSize(new java.awt.Dimension(candidateTable.getRowHeight() * 30, candidateTable.getRowHeight() * 18));
		resultPanel = new JPanel();
		resultPanel.setLayout(new BorderLayout());
		resultPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"), DataModel.getDefault().getCaption("RESULT")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		centerPanel.add(resultPanel, "East");
		resultScrollPane = new TableScrollPane();
		resultPanel.add(resultScrollPane, "Center");
		resultTable = new JdbTable();
		resultTable.setName("resultTable");
		resultTable.setEditable(false);
		resultTable.setDataSet(resultSet);
		resultScrollPane.setViewportView(resultTable);
		resultScrollPane.setPreferredSize(new java.awt.Dimension(resultTable.getRowHeight() * 6, resultTable.getRowHeight() * 18));
		buttonPanel = new JPanel();
		final FlowLayout layout1 = new FlowLayout();
		layout1.setAlignment(FlowLayout.RIGHT);
		buttonPanel.setLayout(layout1);
		resultPanel.add(buttonPanel, "South");
		showSlcButton = new JButton();
		showSlcButton.setAction(showSlcAction);
		buttonPanel.add(showSlcButton);
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			fireInternalFrameEvent(javax.swing.event.InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class ImportAction extends AbstractAction {
		ImportAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/import.png")));
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
		}

		public void actionPerformed(ActionEvent e) {
			// Keyed by RTC_NUM, so duplicate numbers collapse into one entry. A null value means
			// the key is not yet confirmed, and the worker replaces it with the returned PRC
			// number.
			final HashMap selectedKeys = new HashMap();
			if (candidateTable.getSelectedRow() < 0) {
				return;
			}
			DataRow dataRow = new DataRow(candidateSet);
			int[] selectedRows = candidateTable.getSelectedRows();
			for (int selectedRow : selectedRows) {
				// Selected table indexes are used directly as row numbers in the table's data set.
				candidateTable.getDataSet().getDataRow(selectedRow, dataRow);
				selectedKeys.put(dataRow.getString("RTC_NUM"), null);
			}

			// Confirms the keys one at a time; the first refusal throws a RemoteException with the
			// server's text and stops the loop. Keys confirmed before it already hold their PRC
			// numbers.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder prcNum = new VariantHolder();
					VariantHolder errorText = new VariantHolder();
					PurchaseReturnContract bean = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchaseReturnContract.class);
					for (Iterator iterator = selectedKeys.keySet().iterator(); iterator.hasNext();) {
						String key = (String) iterator.next();
						if (! bean.confirmCandidate(key, prcNum, errorText)) {
							throw new RemoteException((String) errorText.value);
						}						
						
						// The server is expected to return an Object array in prcNum, with the PRC
						// number string at index 1.
						String result = new String((String) ((Object[]) prcNum.value)[1]);
						selectedKeys.put(key, result);
					}
					return null;				
				}
			});

			// Moves only the keys that received a number: each one's candidate row is removed
			// (first match on RTC_NUM) and a result row is posted. The result row is added even
			// when locate finds nothing.
			wireWorker.setCleaner(new WireWorker.Cleaner() {
				public void clean() {
					// The cleaner removes itself so that later worker runs do not repeat this
					// move.
					wireWorker.setCleaner(null);

					DataRow key = new DataRow(candidateSet, new String [] {"RTC_NUM"});
					for (Iterator iterator = selectedKeys.keySet().iterator(); iterator.hasNext();) {
						String candidateKey = (String) iterator.next();
						if (selectedKeys.get(candidateKey) != null) {
							key.setString("RTC_NUM", candidateKey);
							if (candidateSet.locate(key, Locate.FIRST)) {
								candidateSet.deleteRow();
							}
							resultSet.insertRow(false);
							resultSet.setString("PRC_NUM", (String) selectedKeys.get(candidateKey));
							resultSet.post();
						}
					}
					updateButtons();
				}
			});
			
			wireWorker.start();
		}
	}

	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
			this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
		}

		public void actionPerformed(ActionEvent e) {
			// Both tables are cleared and the current filter tree is stored under "filter" for the
			// server call.
			candidateSet.empty();
			resultSet.empty();

			HashMap queryMap = new HashMap();
			queryMap.put("filter", filterPanel.buildFilterTree());

			// Skips starting a query while the shared worker is still busy.
			if (! wireWorker.isIdle()) {
				return;
			}			
			wireWorker.setWorker(new CandidateListWorker(queryMap));
			wireWorker.setHook(new CandidateListHook());
			wireWorker.setCorrector(new CandidateListCorrector());
			wireWorker.setResumer(new CandidateListResumer());
			wireWorker.start();

		}
		class CandidateListWorker implements WireWorker.Worker {
			public CandidateListWorker(Object p1) {
				this.filterMap = p1;
			}

			private Object filterMap;

			/**
			 * listResult is given an empty TransientRecordSet before the call; a false return is
			 * turned into a RemoteException carrying the server's error text.
			 */
			public Object work() throws Throwable {
				VariantHolder listResult = new VariantHolder();
				listResult.value = new com.jalratro.econnect.dataformat.TransientRecordSet();
				VariantHolder errorText = new VariantHolder();
				PurchaseReturnContract bean = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchaseReturnContract.class);
				if (! bean.listCandidate(filterMap, listResult, errorText)) {
					throw new RemoteException((String) errorText.value);
				}
				return listResult.value;
			}
		}
		class CandidateListHook implements WireWorker.Hook {
			public void hook(Object result) {
				wireWorker.setHook(null);
				wireWorker.setCorrector(null);
				wireWorker.setResumer(null);
				// Loads the returned record set into candidateSet and moves to its first row
				// before the buttons are refreshed.
				DataSetHelper.loadFromRecordSet(candidateSet, (com.jalratro.econnect.dataformat.RecordSet) result);
				candidateSet.first();
				updateButtons();
			}
		}
		class CandidateListCorrector implements WireWorker.Corrector {
			/**
			 * On failure, only the callbacks are cleared and the buttons refreshed; candidateSet
			 * stays empty from the earlier empty() call.
			 */
			public void correct(Throwable error) {
				wireWorker.setHook(null);
				wireWorker.setCorrector(null);
				wireWorker.setResumer(null);
				updateButtons();
			}
		}
		class CandidateListResumer implements WireWorker.Resumer {
			public void resume() {
				wireWorker.setHook(null);
				wireWorker.setCorrector(null);
				wireWorker.setResumer(null);
				updateButtons();
			}
		}
	}

	private class ShowSlcAction extends AbstractAction {
		ShowSlcAction() {
			super(DataModel.getDefault().getPopUp("DETAIL"), null);
		}

		public void actionPerformed(ActionEvent e) {
 			// Returns when resultSet has no rows, so getString below always has a current row.
 			if (resultSet.isEmpty()) return;
			
			PurchaseReturnContractFrame frame = new PurchaseReturnContractFrame();
			com.jalratro.econnect.condutil.ConditionTree conditionTree = new com.jalratro.econnect.condutil.ConditionTree();
			// Builds a one-node condition tree that matches PRC_NUM exactly against the current
			// result row, then opens PurchaseReturnContractFrame with it.
			com.jalratro.econnect.condutil.ConditionLeafNode node = new com.jalratro.econnect.condutil.ConditionLeafNode("PRC_NUM", 22, "=");
			node.setString(resultSet.getString("PRC_NUM"));
			conditionTree.setRoot(node);
			frame.show(PurchaseReturnContractImportFrame.this, conditionTree);
		}
	}
}
