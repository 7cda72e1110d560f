/*
 * Builds an internal frame where the user filters a list of candidate records, selects some and
 * confirms them through the remote PurchaseIntent service, moving each confirmed record's returned
 * number into a result list. When the frame opens, a background task reads a day-count system
 * parameter. Its hook then installs a filter initializer that pre-fills a date range and
 * initializes the filter panel. Opening, refreshing and importing all share one VisibleWireWorker:
 * each configures the worker's task and callback slots before calling start(), and each callback
 * clears those slots so the next task begins with none left over. refreshState keeps the import
 * and detail actions and the row-count label in step with the two data sets.
 */
package com.jalratro.crosslink.purchase.intent.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.purchase.intent.intf.PurchaseIntent;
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
import java.util.Iterator;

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

public class PurchaseIntentImportFrame extends FunctionFrame {

	/**
	 * Number of days, counting today, that the pre-filled date filter covers. It starts at 1 and
	 * is replaced by the system parameter when that parses as an integer; a value of zero or less
	 * leaves the date fields untouched.
	 */
	private int defaultDays = 1;

	private JButton showPuiButton;
    private JPanel buttonPanel;
    private StorageDataSet resultDataSet;
    private JdbTable resultTable;
    private TableScrollPane resultScrollPane;
    private JPanel resultPanel;
    private StorageDataSet candidateDataSet;
    private JLabel rowCountValue;
    private JLabel rowCountLabel;
    private JdbTable candidateTable;
    private TableScrollPane candidateScrollPane;
    private JPanel candidatePanel;
    private DataSetFilterPanel filterPanel;
    private JPanel centerPanel;
    private JPanel statusPanel;
    private JPanel bottomCenterPanel;
	private JPanel bottomPanel;
	private JButton importButton;
	private JButton refreshButton;
	private JButton closeButton;
	private JToolBar toolBar;

	private CloseAction closeAction = new CloseAction();
	private RefreshAction refreshAction = new RefreshAction();
	private ImportAction importAction = new ImportAction();
	private ShowPuiAction showPuiAction = new ShowPuiAction();
	
	/**
	 * Single worker shared by the open sequence, refresh and import; every use sets its slots
	 * fresh before start().
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();
	/**
	 * Set only by the open task after the parameter load returns; the open hook checks it to
	 * decide whether the frame stays open.
	 */
	private boolean workDone = false;

	/**
	 * buildUi must run first because everything below, including the listeners, uses the fields it
	 * assigns.
	 */
	public PurchaseIntentImportFrame() {
		setBounds(0, 0, 600, 400);
		buildUi();
		filterPanel.topGap = 0;
		filterPanel.bottomGap = 1;
		filterPanel.leftGap = 1;
		filterPanel.rightGap = 1;

		filterPanel.addLayoutListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
			}
		});

		// The config key is the class name with dots turned into slashes, plus "#" and the panel
		// name, for example
		// "com/jalratro/crosslink/purchase/intent/client/PurchaseIntentImportFrame#dataSetFilterPanel";
		// candidateDataSet is already built and open at this point.
		filterPanel.loadConfig(candidateDataSet, this.getClass().getName()
				.replace('.', '/') + "#" + filterPanel.getName());
		this.pack();

		this.addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameOpened(InternalFrameEvent e) {
				worker.attachDesktop(getTitle(), 3,
						bottomCenterPanel, new Component[] { toolBar,
								candidateScrollPane });
				// Runs with the result of the open task; clearing the three callback slots first
				// keeps these close-on-failure handlers from being reused by a later refresh or
				// import.
				worker.setHook(new WireWorker.Hook() {
					public void hook(Object result) {
						worker.setHook(null);
						worker.setCorrector(null);
						worker.setResumer(null);
						boolean goodResult = true;
						try {
							handleResult(result);
							// The initializer is installed only here, after defaultDays has been
							// loaded, so initializeFilter sees the parameter value rather than the
							// default.
							filterPanel.initializer = new DataSetFilterPanel.Initializer() {
								@Override
								public void initialize(DataSet ds) {
									initializeFilter(ds);
								}
							};
							filterPanel.initializeFilter();
						} catch (Exception ex) {
							goodResult = false;
							JOptionPane.showMessageDialog(
									PurchaseIntentImportFrame.this, ExceptionFormat.format(ex), getTitle(), JOptionPane.ERROR_MESSAGE);
						}
						// The frame stays open only when the background task finished and nothing
						// above threw; otherwise the closing event interrupts the worker and
						// disposes the frame.
						if (workDone && goodResult) {
							refreshState();
						} else {
							fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
						}
					}
				});
				// A fault in the open task closes the frame instead of leaving it half
				// initialized.
				worker.setCorrector(new WireWorker.Corrector() {
					public void correct(Throwable fault) {
						worker.setHook(null);
						worker.setCorrector(null);
						worker.setResumer(null);
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				// The resumer path also closes the frame after clearing the slots.
				worker.setResumer(new WireWorker.Resumer() {
					public void resume() {
						worker.setHook(null);
						worker.setCorrector(null);
						worker.setResumer(null);
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				});
				// Runs on the worker's thread: loads the parameter, then flags completion for the
				// hook.
				worker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						Object result = loadDefaultDays();
						markWorkDone();
						return result;
					}
				});
				worker.start();
			}

			// With DO_NOTHING_ON_CLOSE set, this listener is the path by which the frame goes
			// away, both from the title bar and from CloseAction, and it stops any running task
			// before disposing.
			public void internalFrameClosing(InternalFrameEvent e) {
				worker.interrupt();
				dispose();
			}

			public void internalFrameClosed(InternalFrameEvent e) {
				Container c = toolBar.getTopLevelAncestor();

				if (c instanceof Window) {
					((Window) c).dispose();
				}
			}
		});

		// Any change of selection re-evaluates whether import is allowed.
		candidateTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				refreshState();
			}
		});
	}
	
    /**
     * Runs off the event thread. A missing parameter or one that does not parse as an integer is
     * swallowed, so defaultDays keeps its current value; the method always returns null, so the
     * open hook receives null.
     */
    private Object loadDefaultDays() throws Exception{
    	try {
        	defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
			;
		}
    	return null;
    }
	
	private void handleResult(Object result) throws Exception {
		
	}
	
	/**
	 * The TO date is set before the calendar is moved back, so it stays today. Example:
	 * defaultDays 7 on the 10th gives FROM the 4th (10 minus 6) and TO the 10th, seven days
	 * inclusive; the default of 1 puts today in both. The dates keep the current time of day
	 * because the calendar is not truncated.
	 */
	protected void initializeFilter(DataSet dataSet) {
		if(defaultDays > 0){
			Calendar cal = Calendar.getInstance();
			String dateToColumnName = "DOC_DATE#TO_DATE";
			// A non-null return means the filter data set has that column; either bound can be
			// absent and is then skipped.
			if(dataSet.hasColumn(dateToColumnName) != null){
				dataSet.setDate(dateToColumnName, new Date(cal.getTimeInMillis()));
			}
			String dateFromColumnName = "DOC_DATE#FROM_DATE";
			if(dataSet.hasColumn(dateFromColumnName) != null){
				cal.add(Calendar.DATE, -(defaultDays-1));
				dataSet.setDate(dateFromColumnName, new Date(cal.getTimeInMillis()));
			}
		}
	}	
	
	/**
	 * Reached only when loadDefaultDays returns without throwing, because it is called after it in
	 * the same task.
	 */
	private void markWorkDone() throws Exception {
		workDone = true;
	}
	
	/**
	 * Import is enabled only while the candidate set is open and at least one table row is
	 * selected; the label shows the candidate row count, or "0" when the set is closed.
	 */
	private void refreshState() {
		if (candidateDataSet.isOpen()) {
			importAction.setEnabled(candidateTable.getSelectedRowCount() > 0);
			rowCountValue.setText(Integer.toString(candidateDataSet.getRowCount()));
		} else {
			importAction.setEnabled(false);
			rowCountValue.setText("0");
		}
		
		// After these calls the detail action ends up enabled exactly when the result set is open
		// and holds at least one row.
		boolean result = resultDataSet.isOpen() && resultDataSet.getRowCount() > 0;
		
		showPuiAction.setEnabled(!result);
		
		showPuiAction.setEnabled(result);
	}
	
	/**
	 * Creates both in-memory data sets and opens them empty, so the tables, the filter config and
	 * refreshState can use them before any rows arrive, then lays out toolbar, filter, lists and
	 * status bar.
	 */
	private void buildUi() {
		candidateDataSet = new StorageDataSet();
		Column psiNumColumn = new Column();
		psiNumColumn.setModel("PSI.PSI_NUM");
		Column docDateColumn = new Column();
		docDateColumn.setModel("PSI.DOC_DATE");
		Column venderIdColumn = new Column();
		venderIdColumn.setVisible(0);
		venderIdColumn.setModel("PSI.VENDER_ID");
		Column venderCodeColumn = new Column();
		venderCodeColumn.setModel("VENDER.VENDER_CODE");
		Column venderNameColumn = new Column();
		venderNameColumn.setModel("VENDER.VENDER_NAME");
		Column rcvWarehIdColumn = new Column();
		rcvWarehIdColumn.setVisible(0);
		rcvWarehIdColumn.setModel("PSI.RCV_WAREH_ID");
		Column rcvWarehNumColumn = new Column();
		rcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");
		Column rcvWarehNameColumn = new Column();
		rcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");
		Column delivWarehIdColumn = new Column();
		delivWarehIdColumn.setVisible(0);
		delivWarehIdColumn.setModel("PSI.DELIV_WAREH_ID");
		Column delivWarehNumColumn = new Column();
		delivWarehNumColumn.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
		Column delivWarehNameColumn = new Column();
		delivWarehNameColumn.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
		Column ttlQtyColumn = new Column();
		ttlQtyColumn.setModel("PSI.TTL_QTY");
		Column ttlBoxColumn = new Column();
		ttlBoxColumn.setModel("PSI.TTL_BOX");
		Column ttlValColumn = new Column();
		ttlValColumn.setModel("PSI.TTL_VAL");
		Column ttlTaxColumn = new Column();
		ttlTaxColumn.setModel("PSI.TTL_TAX");
		Column ttlMkvColumn = new Column();
		ttlMkvColumn.setModel("PSI.TTL_MKV");
		Column remarksColumn = new Column();
		remarksColumn.setModel("PSI.REMARKS");
		candidateDataSet.setColumns(new Column[] { psiNumColumn, docDateColumn,
				venderIdColumn, venderCodeColumn, venderNameColumn,
				rcvWarehIdColumn, rcvWarehNumColumn, rcvWarehNameColumn,
				delivWarehIdColumn, delivWarehNumColumn, delivWarehNameColumn,
				ttlQtyColumn, ttlBoxColumn, ttlValColumn, ttlTaxColumn,
				ttlMkvColumn, remarksColumn });
		candidateDataSet.open();

		resultDataSet = new StorageDataSet();
		Column puiNumColumn = new Column();
		puiNumColumn.setModel("PUI.PUI_NUM");
		resultDataSet.setColumns(new Column[] { puiNumColumn });
		resultDataSet.open();
		
		this.setTitle(MessageFormat.format(DataModel.getDefault()
				.getCaption("IMPORTER_OF"), DataModel.getDefault().getCaption(
				"PUI")));
		// Closing is handled by the internalFrameClosing listener rather than by Swing directly.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.setClosable(true);
		this.setResizable(true);
		this.setIconifiable(true);
		this.setMaximizable(true);

		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		this.getContentPane().add(toolBar, BorderLayout.NORTH);

		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// The text is blanked so the toolbar shows only the icon, while the action keeps its
		// caption as the tooltip.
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
		
	    
	    
		// The bottom strip holds the panel handed to the worker in its centre and the row count on
		// the east side.
		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		this.getContentPane().add(bottomPanel, BorderLayout.PAGE_END);

		bottomCenterPanel = new JPanel();
		bottomPanel.add(bottomCenterPanel);

		statusPanel = new JPanel();
		{
			GridBagLayout b = new GridBagLayout();
			// Gaps of 5 around a single content row; the label sits in grid column 1 and the count
			// in column 2.
			b.rowHeights = new int[] { 5, 0, 5 };
			b.columnWidths = new int[] { 5, 0, 0, 5 };
			statusPanel.setLayout(b);
		}
		bottomPanel.add(statusPanel, BorderLayout.EAST);

		rowCountLabel = new JLabel();
		rowCountLabel.setText(DataModel.getDefault().getCaption("ROW_COUNT"));
		statusPanel.add(rowCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		rowCountValue = new JLabel();
		rowCountValue.setText("0");
		statusPanel.add(rowCountValue, new GridBagConstraints(2, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		
		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		this.getContentPane().add(centerPanel, BorderLayout.CENTER);

		filterPanel = new DataSetFilterPanel();
		filterPanel.setName("dataSetFilterPanel");
		filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("FILTER_CONDITIONS"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		centerPanel.add(filterPanel, BorderLayout.PAGE_START);

		candidatePanel = new JPanel();
		candidatePanel.setLayout(new BorderLayout());
		candidatePanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("LIST_OF"), DataModel
						.getDefault().getCaption("CANDIDATE")),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		centerPanel.add(candidatePanel, BorderLayout.CENTER);

		candidateScrollPane = new TableScrollPane();
		candidatePanel.add(candidateScrollPane);

		candidateTable = new JdbTable();
		candidateTable.setName("listTable");
		candidateTable.setEditable(false);
		candidateTable.setDataSet(candidateDataSet);
		candidateScrollPane.setViewportView(candidateTable);
		// Sized in multiples of the row height: 30 wide by 18 tall for candidates, and 6 by 18 for
		// results below.
		candidateScrollPane.setPreferredSize(new Dimension(candidateTable
				.getRowHeight() * 30, candidateTable.getRowHeight() * 18));

		resultPanel = new JPanel();
		resultPanel.setLayout(new BorderLayout());
		resultPanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("LIST_OF"), DataModel
						.getDefault().getCaption("RESULT")),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		centerPanel.add(resultPanel, BorderLayout.EAST);

		resultScrollPane = new TableScrollPane();
		resultPanel.add(resultScrollPane, BorderLayout.CENTER);

		resultTable = new JdbTable();
		resultTable.setName("resultTable");
		resultTable.setEditable(false);
		resultTable.setDataSet(resultDataSet);
		resultScrollPane.setViewportView(resultTable);
		resultScrollPane.setPreferredSize(new Dimension(resultTable
				.getRowHeight() * 6, resultTable.getRowHeight() * 18));

		buttonPanel = new JPanel();
		{
			FlowLayout b = new FlowLayout();
			b.setAlignment(FlowLayout.RIGHT);
			buttonPanel.setLayout(b);
		}
		resultPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		showPuiButton = new JButton();
		showPuiButton.setAction(showPuiAction);
		buttonPanel.add(showPuiButton);
	}
	
	/**
	 * Opens a PurchaseIntentFrame restricted by a single-leaf condition PUI_NUM = the current
	 * result row's number; it does nothing when there are no results.
	 */
	private class ShowPuiAction extends AbstractAction {

		ShowPuiAction() {
			super(DataModel.getDefault().getPopUp("DETAIL"), null);
		}
		
		public void actionPerformed(ActionEvent e) {
				if (resultDataSet.isEmpty()) {
					return;
				}
				
				PurchaseIntentFrame puiFrame = new PurchaseIntentFrame();
				ConditionTree c = new ConditionTree();
				ConditionLeafNode l = new ConditionLeafNode(
						"PUI_NUM", RecordFieldFormat.STRING, "=");
				l.setString(resultDataSet.getString("PUI_NUM"));
				c.setRoot(l);
				puiFrame.show(PurchaseIntentImportFrame.this, c);
		}
	}
	
	private class ImportAction extends AbstractAction {

		ImportAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			this.putValue(SMALL_ICON, new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource(
					"com/jalratro/workbench/resources/buttons/import.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"IMPORT"));
		}

		/**
		 * The map keys are the selected PSI_NUM values, each starting with a null value, so
		 * duplicate selections collapse into one; the task fills in the returned PUI number and
		 * the cleaner moves every entry that has one.
		 */
		public void actionPerformed(ActionEvent e) {
			//真正用户确认，返回PUI.PUI_NUM
			//HashMap{PSI_NUM : PUI_NUM}
			final HashMap importPsi = new HashMap();			
			//调用服务
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder pui = new VariantHolder();
					VariantHolder error = new VariantHolder();
					
					PurchaseIntent purchaseIntent = new RMIProxy(Consumer.getDefaultConsumer()
							.getSession()).newStub(PurchaseIntent.class);
					// Only existing keys are overwritten while iterating, which changes no map
					// structure, so the key iteration stays valid.
					Iterator i = importPsi.keySet().iterator();
					while(i.hasNext()){
						String psiNum = (String)i.next();
						// On success the holder contains an array whose element 1 is taken as the
						// new number. The first failure throws, ending the loop: records confirmed
						// before it keep their numbers and later ones stay null.
						if(purchaseIntent.confirmCandidate(psiNum, pui, error)){
							String puiNum = new String((String)((Object[])pui.value)[1]);
							importPsi.put(psiNum, puiNum);
						}else{
							throw new RemoteException((String) error.value);
						}
					}					
					return null;
				}
			});
			worker.setCleaner(new WireWorker.Cleaner(){

				// Removes itself first, then for each confirmed record deletes the matching
				// candidate row and appends its new number to the results.
				public void clean() {
					worker.setCleaner(null);
					// A row scoped to PSI_NUM alone, so locate matches candidates on that column
					// only.
					DataRow adjustDataRow = new DataRow(candidateDataSet, new String[] {"PSI_NUM"});
					Iterator i = importPsi.keySet().iterator();
					while(i.hasNext()){
						String psiNum = (String)i.next();
						if(importPsi.get(psiNum) != null){
							//更新候选list
							adjustDataRow.setString("PSI_NUM", psiNum);
							if (candidateDataSet.locate(adjustDataRow,
									32)) {
								candidateDataSet.deleteRow();
							}
							//更新结果list
							resultDataSet.insertRow(false);
							resultDataSet.setString("PUI_NUM", (String)importPsi.get(psiNum));
							resultDataSet.post();
						}
					}
					refreshState();
				}
				
			});
			//向服务提交选择
			if (candidateTable.getSelectedRow() < 0) {
				return;
			}
			// Each selected table row is read into this scratch row to get its PSI_NUM before the
			// task starts.
			DataRow tempRow = new DataRow(candidateDataSet);
			int[] selectedRows = candidateTable.getSelectedRows();
			for (int row : selectedRows) {
				candidateTable.getDataSet().getDataRow(row, tempRow);
				importPsi.put(tempRow.getString("PSI_NUM"), null);
			}
			worker.start();
		}
	}
	
	private class RefreshAction extends AbstractAction {

		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			this.putValue(SMALL_ICON, new javax.swing.ImageIcon(this
					.getClass().getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/refresh.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("REFRESH"));
		}

		/**
		 * Both lists are cleared and the filter tree is built from the current panel inputs, which
		 * the task sends to the service.
		 */
		public void actionPerformed(ActionEvent e) {
			candidateDataSet.empty();
			resultDataSet.empty();
			final HashMap condition = new HashMap();
			{
				condition.put("filter", filterPanel.buildFilterTree());
			}
			// A refresh is ignored while another task is still running on the shared worker.
			if (!worker.isIdle()) {
				return;
			}

			class ListCandidateWorker implements WireWorker.Worker {
				private Object filter;

				public ListCandidateWorker(Object filter) {
					this.filter = filter;
				}

				public Object work() throws Throwable {
					VariantHolder result = new VariantHolder();
					// Pre-filled with an empty record set for the service to fill; a false return
					// turns the service's error text into a RemoteException, which reaches the
					// corrector.
					result.value = new TransientRecordSet();
					VariantHolder error = new VariantHolder();

					if (!new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(PurchaseIntent.class).listCandidate(
							filter, result, error)) {
						throw new RemoteException((String) error.value);
					}
					return result.value;
				}
			}
			worker.setWorker(new ListCandidateWorker(condition));

			class LoadCandidatesHook implements WireWorker.Hook {
				public void hook(Object result) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					// Replaces the candidate rows with the returned record set and moves to the
					// first row before refreshing the enabled states.
					DataSetHelper.loadFromRecordSet(candidateDataSet, (RecordSet) result);
					candidateDataSet.first();
					refreshState();
				}
			}
			worker.setHook(new LoadCandidatesHook());

			class CorrectorImpl implements WireWorker.Corrector {
				/**
				 * Unlike the open-time handlers, a failed or resumed refresh leaves the frame open
				 * and only resets state.
				 */
				public void correct(Throwable fault) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					refreshState();
				}
			}
			worker.setCorrector(new CorrectorImpl());

			class ResumerImpl implements WireWorker.Resumer {
				public void resume() {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
					refreshState();
				}
			}
			worker.setResumer(new ResumerImpl());
			worker.start();
		}
	}
	
	private class CloseAction extends AbstractAction {

		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			this.putValue(SMALL_ICON, new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource(
					"com/jalratro/workbench/resources/buttons/close.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLOSE"));
		}

		/**
		 * Goes through the same closing listener as the title-bar close button, so the worker is
		 * interrupted before the frame is disposed.
		 */
		public void actionPerformed(ActionEvent e) {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

}
