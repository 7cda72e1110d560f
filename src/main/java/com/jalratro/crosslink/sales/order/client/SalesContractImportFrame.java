/*
 * Internal frame that lists candidate PSC records matching a filter and turns the selected ones
 * into sales contracts by calling SalesContract.confirmCandidate remotely, one PSC_NUM at a time.
 * When the frame opens, the shared wireWorker loads the default date span and checks the
 * SALES_CONTRACT_ADD permission; its hook then installs the filter initializer, or closes the
 * frame if permission is missing or loading failed. Refresh fills candidateDataSet through
 * listCandidate, import moves confirmed rows out of it and appends their SLC_NUM values to
 * slcDataSet, and the detail action opens SalesContractFrame for the current result row. Every run
 * sets its own callbacks on the single wireWorker, and each callback clears them so the next run
 * starts without stale ones.
 */
package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SalesContractImportFrame extends FunctionFrame {
	/**
	 * The actions are field initializers, so they exist before the constructor calls
	 * initComponents, which binds the toolbar and result buttons to them.
	 */
	private CloseAction closeAction = new CloseAction();
	private RefreshAction refreshAction = new RefreshAction();
	private ImportAction importAction = new ImportAction();
	private ShowSlcAction showSlcAction = new ShowSlcAction();

	/**
	 * One worker is shared by the opening load, refresh and import; callbacks set for one run stay
	 * attached until cleared.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Starts true and is replaced by the result of checkAddPermission; when false the opening hook
	 * closes the frame.
	 */
	private boolean canAdd = true;
	/**
	 * Fallback span used when the DEFAULT_DAYS_IN_DOC_FILTER parameter is missing or not a number.
	 */
	private int defaultDays = 1;

	private JToolBar toolBar;
	private JButton closeButton;
	private JButton refreshButton;
	private JButton importButton;
	private JPanel bottomPanel;
	private JPanel bottomCenterPanel;
	private JPanel rowCountPanel;
	private JLabel rowCountLabel;
	private JLabel rowCountValue;
	private JPanel centerPanel;
	private DataSetFilterPanel filterPanel;
	private JPanel candidatePanel;
	private TableScrollPane candidateScrollPane;
	private JdbTable candidateTable;
	private StorageDataSet candidateDataSet;
	private JPanel resultPanel;
	private TableScrollPane resultScrollPane;
	private JdbTable resultTable;
	private StorageDataSet slcDataSet;
	private JPanel resultButtonPanel;
	private JButton showSlcButton;

	public SalesContractImportFrame() {
		setBounds(0, 0, 600, 400);
		initComponents();

		filterPanel.topGap = 0;
		filterPanel.bottomGap = 1;
		filterPanel.leftGap = 1;
		filterPanel.rightGap = 1;

		filterPanel.addLayoutListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent ev) {
			}
		});

		// load filter configuration
		filterPanel.loadConfig(candidateDataSet, getClass().getName().replace('.', '/') + "#" + filterPanel.getName());

		pack();

		addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameOpened(InternalFrameEvent ev) {
				// Links the worker to this frame's title, the bottom status panel and the toolbar
				// and candidate list before the first run starts.
				wireWorker.attachDesktop(getTitle(), 3, bottomCenterPanel, new Component[] { toolBar, candidateScrollPane });

				wireWorker.setHook(new WireWorker.Hook() {
					public void hook(Object result) {
						// Clearing all three callbacks first matters because the import action
						// sets only a worker and a cleaner; a leftover opening hook would
						// otherwise run again after an import.
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
						boolean ok = true;
						try {
							handleLoaded(result);
							// The initializer is installed only here, after loadDefaultDays has
							// run, so initializeFilter reads the loaded span rather than the
							// fallback.
							filterPanel.initializer = new DataSetFilterPanel.Initializer() {
								public void initialize(DataSet filterDataSet) {
									initializeFilter(filterDataSet);
								}
							};
							filterPanel.initializeFilter();
						} catch (Exception e) {
							ok = false;
							JOptionPane.showMessageDialog(SalesContractImportFrame.this, ExceptionFormat.format(e), getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);
						}
						// Closes the frame when the user lacks add permission or when loading or
						// filter setup threw; otherwise enables the buttons to match the current
						// data.
						if (!canAdd || !ok)
							fireInternalFrameEvent(javax.swing.event.InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						else
							updateButtons();
					}
				});
				// A failure during the opening load also closes the frame, after detaching the
				// opening callbacks.
				wireWorker.setCorrector(new WireWorker.Corrector() {
					public void correct(Throwable th) {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
						fireInternalFrameEvent(javax.swing.event.InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				// The resumer path likewise detaches the callbacks and closes the frame.
				wireWorker.setResumer(new WireWorker.Resumer() {
					public void resume() {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
						fireInternalFrameEvent(javax.swing.event.InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				// Reads the default day count, then checks the add permission; the null result is
				// what the hook receives.
				wireWorker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						Object result = loadDefaultDays();
						checkAddPermission();
						return result;
					}
				});
				wireWorker.start();
			}

			public void internalFrameClosing(InternalFrameEvent ev) {
				// Stops any running remote call before the frame is disposed, so no callback runs
				// against a disposed frame.
				wireWorker.interrupt();
				dispose();
			}

			public void internalFrameClosed(InternalFrameEvent ev) {
				// If the toolbar's top-level ancestor is a Window at this point, that window is
				// disposed too.
				Container ancestor = toolBar.getTopLevelAncestor();
				if (ancestor instanceof Window)
					((Window) ancestor).dispose();
				
			}
		});

		// Each selection change re-evaluates whether import is possible, since it needs at least
		// one selected row.
		candidateTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent ev) {
				updateButtons();
			}
		});
	}

	private Object loadDefaultDays() throws Exception {
		try {
			String daysString = SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER");
			// Integer.valueOf throws on null or non-numeric text; the catch keeps the previous
			// value, so defaultDays stays 1 unless a valid number was read.
			defaultDays = Integer.valueOf(daysString).intValue();
		} catch (Exception ex) {
			// ignored
		}

		return null;
	}

	private void handleLoaded(Object result) throws Exception {
	}

	protected void initializeFilter(DataSet filterDataSet) {
		// A span of zero or less leaves both date fields untouched.
		if (defaultDays > 0) {
			Calendar cal = Calendar.getInstance();
			String key = "DOC_DATE#TO_DATE";
			// Each date field is set only if the filter data set has that column.
			if (filterDataSet.hasColumn(key) != null)
				filterDataSet.setDate(key, new Date(cal.getTimeInMillis()));
			key = "DOC_DATE#FROM_DATE";
			if (filterDataSet.hasColumn(key) != null) {
				// The span includes today: with defaultDays 7 the from date is today minus 6 days;
				// with defaultDays 1 both dates are today. The same Calendar is reused, so the to
				// date must be taken before this subtraction.
				cal.add(Calendar.DAY_OF_MONTH, -(defaultDays - 1));
				filterDataSet.setDate(key, new Date(cal.getTimeInMillis()));
			}
		}
	}

	private void checkAddPermission() throws Exception {
		VariantHolder message = new VariantHolder();

		// Only the boolean result is kept; the message filled by validate is not read.
		canAdd = SysUserPaHelper.validate(null, "SALES_CONTRACT_ADD", Global.UNKNOWN_ID, message);
	}

	private void updateButtons() {
		// Import is enabled only while the candidate list is open and has a selection; the row
		// count label shows the candidate total, or 0 when the list is closed.
		if (candidateDataSet.isOpen()) {
			importAction.setEnabled(candidateTable.getSelectedRowCount() > 0);
			rowCountValue.setText(Integer.toString(candidateDataSet.getRowCount()));
		} else {
			importAction.setEnabled(false);
			rowCountValue.setText("0");
		}
		
		// The detail action is enabled only when the result list is open and holds at least one
		// contract number.
		boolean enabled = slcDataSet.isOpen() && slcDataSet.getRowCount() > 0;
		showSlcAction.setEnabled(!enabled);
		showSlcAction.setEnabled(enabled);
	}

	// 事件接口（私有内部类）
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent ev) {
			SalesContractImportFrame.this.fireInternalFrameEvent(javax.swing.event.InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}
	
	private class ImportAction extends AbstractAction {
		ImportAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/import.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
		}

		public void actionPerformed(ActionEvent ev) {
			// Keys are the selected PSC_NUM values; a value stays null until its contract is
			// confirmed. Duplicate numbers collapse into one entry, and HashMap order, not
			// selection order, decides the order of the calls.
			final java.util.HashMap<String, String> slcNumMap = new java.util.HashMap<String, String>();
			
			// With no selected row the action does nothing.
			if (candidateTable.getSelectedRow() < 0)
				return;
			
			// One DataRow buffer is reused to copy each selected row in turn.
			DataRow row = new DataRow(candidateDataSet);
			for (int row1 : candidateTable.getSelectedRows()) {
				candidateTable.getDataSet().getDataRow(row1, row);
				slcNumMap.put(row.getString("PSC_NUM"), null);
			}
			
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder slc = new VariantHolder();
					VariantHolder message = new VariantHolder();

					SalesContract ew = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SalesContract.class);

					for (String pscNum : slcNumMap.keySet()) {
						// The first failed confirmation throws with the server's message and stops
						// the loop; numbers already stored for earlier entries stay in the map.
						if (!ew.confirmCandidate(pscNum, slc, message)) {
							throw new RemoteException((String) message.value);
						}
						// The holder is read as an Object[] whose element at index 1 is the new
						// contract number.
						String slcNum = new String((String) ((Object[]) slc.value)[1]);
						slcNumMap.put(pscNum, slcNum);
					}
					return null;
				}
			});

			// The cleaner detaches itself, then handles only entries that received a contract
			// number. Each one is removed from the candidate list if a row with that PSC_NUM can
			// be found, and its SLC_NUM is appended to the result list even when no row was found.
			wireWorker.setCleaner(new WireWorker.Cleaner() {
				public void clean() {
					wireWorker.setCleaner(null);
					DataRow locateRow = new DataRow(candidateDataSet, new String[] { "PSC_NUM" });
					for (String pscNum : slcNumMap.keySet()) {
						if (slcNumMap.get(pscNum) != null) {
							locateRow.setString("PSC_NUM", pscNum);
							if (candidateDataSet.locate(locateRow, 32))
								candidateDataSet.deleteRow();

							slcDataSet.insertRow(false);
							slcDataSet.setString("SLC_NUM", slcNumMap.get(pscNum));
							slcDataSet.post();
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
			putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
		}

		public void actionPerformed(ActionEvent ev) {
			// Both lists are cleared before the new query, so results from a previous import are
			// dropped.
			candidateDataSet.empty();
			slcDataSet.empty();

			// The server receives a map with a single "filter" entry holding the condition tree
			// built from the filter panel.
			final Object paraFromSrv = new HashMap();
			((HashMap<String, Object>) paraFromSrv).put("filter", filterPanel.buildFilterTree());

			// Returns without starting a second call while the worker is still busy with another
			// run.
			if (!wireWorker.isIdle())
				return;

			class listCandidateWorker implements WireWorker.Worker {
				private Object parameters;

				public listCandidateWorker(Object obj) {
					parameters = obj;
				}

				public Object work() throws Throwable {
					VariantHolder holder1 = new VariantHolder();
					// Holder1 is pre-filled with an empty record set for the server call to fill;
					// that record set becomes the result passed to the hook.
					holder1.value = new TransientRecordSet();
					VariantHolder holder2 = new VariantHolder();

					SalesContract ew = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SalesContract.class);

					if (!ew.listCandidate(parameters, holder1, holder2)) {
						throw new RemoteException((String) holder2.value);
					}
					return holder1.value;
				}
			}
			
			wireWorker.setWorker(new listCandidateWorker(paraFromSrv));

			class listCandidateHook implements WireWorker.Hook {
				public void hook(Object dataFromSrv) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					// Copies the returned record set into the candidate list and moves its cursor
					// to the first row before refreshing the buttons.
					DataSetHelper.loadFromRecordSet(candidateDataSet, (RecordSet) dataFromSrv);
					candidateDataSet.first();

					updateButtons();
				}
			}
			wireWorker.setHook(new listCandidateHook());

			class listCandidateCorrector implements WireWorker.Corrector {
				/**
				 * On failure the candidate list stays empty; only the callbacks are cleared and
				 * the buttons updated.
				 */
				public void correct(Throwable th) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					
					updateButtons();
				}
			}
			wireWorker.setCorrector(new listCandidateCorrector());

			class listCandidateResumer implements WireWorker.Resumer {
				/**
				 * The resumer does the same cleanup as the corrector, leaving the list empty.
				 */
				public void resume() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					
					updateButtons();
				}
			}
			wireWorker.setResumer(new listCandidateResumer());

			wireWorker.start();
		}
	}
	
	private class ShowSlcAction extends AbstractAction {
		ShowSlcAction() {
			super(DataModel.getDefault().getPopUp("DETAIL"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Without any result row there is no contract to show.
			if (slcDataSet.isEmpty())
				return;
			
			SalesContractFrame frame = new SalesContractFrame();
			ConditionTree condition = new ConditionTree();
			// Filters SalesContractFrame on SLC_NUM equal to the value in slcDataSet's current
			// row, so it opens on that one contract.
			ConditionLeafNode root = new ConditionLeafNode("SLC_NUM", 22, "=");
			root.setString(slcDataSet.getString("SLC_NUM"));
			condition.setRoot(root);
			frame.show(SalesContractImportFrame.this, condition);
		}
	}

    private void initComponents() {
        // Candidate columns take their models from table.column names; the three ID columns are
        // hidden with setVisible(0), so only numbers, names, dates, totals and remarks are shown.
        candidateDataSet = new StorageDataSet();
        final Column column = new Column();
        column.setModel("PSC.PSC_NUM");
        final Column column2 = new Column();
        column2.setModel("PSC.DOC_DATE");
        final Column column3 = new Column();
        column3.setVisible(0);
        column3.setModel("PSC.VENDEE_ID");
        final Column column4 = new Column();
        column4.setModel("VENDEE.VENDEE_NUM");
        final Column column5 = new Column();
        column5.setModel("VENDEE.VENDEE_NAME");
        final Column column6 = new Column();
        column6.setVisible(0);
        column6.setModel("PSC.VDE_WAREH_ID");
        final Column column7 = new Column();
        column7.setModel("VDE_WAREH.VDE_WAREH_NUM");
        final Column column8 = new Column();
        column8.setModel("VDE_WAREH.VDE_WAREH_NAME");
        final Column column9 = new Column();
        column9.setVisible(0);
        column9.setModel("PSC.VDR_WAREH_ID");
        final Column column10 = new Column();
        column10.setModel("VDR_WAREH.VDR_WAREH_NUM");
        final Column column11 = new Column();
        column11.setModel("VDR_WAREH.VDR_WAREH_NAME");
        final Column column12 = new Column();
        column12.setModel("PSC.TTL_QTY");
        final Column column13 = new Column();
        column13.setModel("PSC.TTL_BOX");
        final Column column14 = new Column();
        column14.setModel("PSC.TTL_VAL");
        final Column column15 = new Column();
        column15.setModel("PSC.TTL_TAX");
        final Column column16 = new Column();
        column16.setModel("PSC.TTL_MKV");
        final Column column17 = new Column();
        column17.setModel("PSC.REMARKS");
        candidateDataSet.setColumns(new Column[] { column, column2, column3, column4, column5, column6, column7, column8, column9, column10, column11, column12, column13, column14, column15, column16, column17 });
        // Both data sets are opened here, so updateButtons finds them open from the start.
        candidateDataSet.open();
        
        // The result list holds only the numbers of contracts created by imports.
        slcDataSet = new StorageDataSet();
        final Column column18 = new Column();
        column18.setModel("SLC.SLC_NUM");
        slcDataSet.setColumns(new Column[] { column18 });
        slcDataSet.open();

        setTitle(MessageFormat.format(DataModel.getDefault().getCaption("IMPORTER_OF"), DataModel.getDefault().getCaption("SLC")));
        // Zero is DO_NOTHING_ON_CLOSE, so closing goes only through the internalFrameClosing
        // listener, which interrupts the worker and then disposes the frame.
        setDefaultCloseOperation(0);
        setClosable(true);
        setResizable(true);
        setIconifiable(true);
        setMaximizable(true);
        toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        getContentPane().add(toolBar, "North");
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        // Text is cleared after setAction so the toolbar buttons show only the icon, with the
        // caption as tooltip.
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
        getContentPane().add(bottomPanel, "Last");
        bottomCenterPanel = new JPanel();
        bottomPanel.add(bottomCenterPanel);
        rowCountPanel = new JPanel();
        final GridBagLayout layout = new GridBagLayout();
        // Rows and columns of 5 pixels around the grid give a margin around the label and value
        // placed in cells (1,1) and (2,1).
        final int[] rowHeights = new int[3];
        rowHeights[0] = 5;
        rowHeights[1] = 0;
        rowHeights[2] = 5;
        layout.rowHeights = rowHeights;
        final int[] columnWidths = new int[4];
        columnWidths[0] = 5;
        columnWidths[1] = 0;
        columnWidths[2] = 0;
        columnWidths[3] = 5;
        layout.columnWidths = columnWidths;
        rowCountPanel.setLayout(layout);
        bottomPanel.add(rowCountPanel, "East");
        rowCountLabel = new JLabel();
        rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        rowCountPanel.add(rowCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        rowCountValue = new JLabel();
        rowCountValue.setText("0");
        rowCountPanel.add(rowCountValue, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        getContentPane().add(centerPanel, "Center");
        filterPanel = new DataSetFilterPanel();
        filterPanel.setName("dataSetFilterPanel");
        filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("FILTER_OPTION"), 0, 0, null, null));
        centerPanel.add(filterPanel, "First");
        candidatePanel = new JPanel();
        candidatePanel.setLayout(new BorderLayout());
        candidatePanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"), DataModel.getDefault().getCaption("CANDIDATE")), 0, 0, null, null));
        centerPanel.add(candidatePanel, "Center");
        candidateScrollPane = new TableScrollPane();
        candidatePanel.add(candidateScrollPane);
        candidateTable = new JdbTable();
        candidateTable.setName("listTable");
        candidateTable.setEditable(false);
        candidateTable.setDataSet(candidateDataSet);
        candidateScrollPane.setViewportView(candidateTable);
        // Sizes the candidate view to 30 by 18 row heights; the result view below uses 6 by 18.
        candidateScrollPane.setPreferredSize(new Dimension(candidateTable.getRowHeight()*30, candidateTable.getRowHeight()*18));
        
        resultPanel = new JPanel();
        resultPanel.setLayout(new BorderLayout());
        resultPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"), DataModel.getDefault().getCaption("RESULT")), 0, 0, null, null));
        centerPanel.add(resultPanel, "East");
        resultScrollPane = new TableScrollPane();
        resultPanel.add(resultScrollPane, "Center");
        resultTable = new JdbTable();
        resultTable.setName("resultTable");
        resultTable.setEditable(false);
        resultTable.setDataSet(slcDataSet);
        resultScrollPane.setViewportView(resultTable);
        resultScrollPane.setPreferredSize(new Dimension(resultTable.getRowHeight()*6, resultTable.getRowHeight()*18));
        
        resultButtonPanel = new JPanel();
        FlowLayout flowLayout = new FlowLayout();
        flowLayout.setAlignment(FlowLayout.RIGHT);
		resultButtonPanel.setLayout(flowLayout);
        resultPanel.add(resultButtonPanel, "South");
        // The detail button keeps its caption because ShowSlcAction sets no icon.
        showSlcButton = new JButton();
        showSlcButton.setAction(showSlcAction);
		resultButtonPanel.add(showSlcButton);
    }
}
