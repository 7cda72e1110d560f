/*
 * Shows customer rowsets in a workbench internal frame, with one read-only table tab per rowset
 * name that the remote CustomerFocused service lists. The static query entry parses
 * "NAME=value;..." parameters and asks the service whether the chosen perspective has data, and it
 * opens the frame only when it does. On first open a background worker runs prepare and the
 * query-right check, and its hook then builds the tabs, data sets and column layouts from the
 * returned strings. The frame closes itself if the right is missing or no tab was built.
 * RefreshAction queries the selected perspective and reloads every tab, while the detail and SMS
 * actions work on the selected tab. The arrays dataSets, tables and rowCountLabels run in parallel
 * and are indexed by tab position.
 */
package com.jalratro.crosslink.customer.document.client;

import com.borland.dbswing.JdbRadioButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.customer.document.intf.CustomerFocused;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.sms.client.SmsGenerateFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class CustomerFocusedFrame extends FunctionFrame {
	private JToolBar toolBar;
	private JPanel bottomPanel;
	private JButton closeButton;
	private JButton refreshButton;
	private JButton detailButton;
	private JButton smsButton;
	private JdbRadioButton svUnitButton;
	private ButtonGroup perspectiveGroup;
	private JdbRadioButton waiterButton;
	private JTabbedPane tabbedPane;
	/**
	 * Cleared only by the load hook, so the load runs on the first opening only, even when
	 * building the tabs fails.
	 */
	private boolean firstOpen = true;
	/**
	 * True while buildTabs adds tabs; the first addTab changes the selection before dataSets has
	 * that entry, so the tab listener must not call updateActionStates then.
	 */
	private boolean loading = false;
	/**
	 * One worker serves both the opening load and every refresh; each use replaces its worker and
	 * hook before start.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();
	/**
	 * Written by checkQueryRight on the worker thread and read afterwards in the load hook.
	 */
	private boolean canQuery;
	/**
	 * Set by query from the AUTO_REFRESH parameter; when true, the first successful load queues
	 * one refresh.
	 */
	private boolean autoRefresh;
	/**
	 * Null until buildTabs runs, then one entry per tab.
	 */
	private StorageDataSet[] dataSets = null;
	private JdbTable[] tables = null;
	private JLabel[] rowCountLabels = null;

    private CloseAction closeAction = new CloseAction();
    private RefreshAction refreshAction = new RefreshAction();
    private DetailAction detailAction = new DetailAction();
    private SendSmsAction sendSmsAction = new SendSmsAction();

    /**
     * Exceptions while building the components are printed rather than thrown, so the frame is
     * always constructed and packed; data loading waits for the first internalFrameOpened event.
     */
    public CustomerFocusedFrame() {
        try {
            initComponents();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        pack();
    }

    /**
     * Parameter names are matched ignoring case, and unknown names are ignored, so
     * "PERSPECTIVE=WAITER_ID" sets perspective to WAITER_ID and leaves autoRefresh false; a remote
     * failure propagates to the caller.
     */
    static public void query(String params) throws Exception {
	    String[] paramArray = params.split(";");
	    String perspective = PERSPECTIVE_SV_UNIT;
	    boolean autoRefresh = false;
	    
	    for (String param : paramArray) {
	    	String[] nvp = param.split("=");
	    	
	    	// Entries with no value after '=' are skipped; for "A=b=c" only "b" is used, and a
	    	// repeated name lets the last occurrence win.
	    	if (nvp.length >= 2)
	    		if (nvp[0].equalsIgnoreCase(PARAM_PERSPECTIVE))
	    			perspective = nvp[1];
	    		else if (nvp[0].equalsIgnoreCase(PARAM_AUTO_REFRESH))
	    			autoRefresh = BoolStr.getBoolean(nvp[1]);
	    }
	    
	    CustomerFocused customerFocused = new RMIProxy(Consumer
                .getDefaultConsumer().getSession()).newStub(CustomerFocused.class);
	    HashMap<String, Object> argumentIn = new HashMap<String, Object>();
	    
	    argumentIn.put(ARGUMENT_PERSPECTIVE, perspective);
	    
	    // When the service reports nothing for the perspective, query returns without showing any
	    // frame.
	    if (!customerFocused.isEmpty(argumentIn)) {
	        CustomerFocusedFrame frame = new CustomerFocusedFrame();
	        
	        // Any perspective other than SV_UNIT_ID (ignoring case) selects the waiter button, and
	        // later refreshes then send WAITER_ID.
	        if (perspective.equalsIgnoreCase(PERSPECTIVE_SV_UNIT))
	        	frame.svUnitButton.setSelected(true);
	        else
	        	frame.waiterButton.setSelected(true);
	        
	        // Set before setVisible, because the first showing fires internalFrameOpened, whose
	        // load hook reads this flag.
	        frame.autoRefresh = autoRefresh;
	        Workbench.workArea.add(frame);
	        frame.setVisible(true);
	    }
    }
    
	/**
	 * Name of the perspective entry in the query parameter string, as opposed to the service
	 * argument key below.
	 */
	private static final String PARAM_PERSPECTIVE = "PERSPECTIVE";
	
	/**
	 * Key under which the perspective goes into the argument map for isEmpty and run.
	 */
	private static final String ARGUMENT_PERSPECTIVE = "PERSPECTIVE";
	
	/**
	 * Perspective values sent to the service, chosen from the radio button that is selected.
	 */
	private static final String PERSPECTIVE_SV_UNIT = "SV_UNIT_ID";
	
	private static final String PERSPECTIVE_WAITER = "WAITER_ID";
	/**
	 * Column names of the meta record set that buildTabs uses to describe each tab's columns.
	 */
	private static final String FIELD_ID = "FLD_ID";
	private static final String FIELD_RS_ID = "FLD_RS_ID";
	private static final String FIELD_CODE_TBL = "CODE_TBL";
	private static final String PARAM_AUTO_REFRESH = "AUTO_REFRESH";

    /**
     * Builds the toolbar, an empty tabbed pane and the bottom panel; tabs are added later by
     * buildTabs. DO_NOTHING_ON_CLOSE sends every close through internalFrameClosing, which stops
     * the worker before disposing.
     */
    private void initComponents() throws Exception {
        setTitle(DataModel.getDefault().getCaption("CUSTOMER_FOCUSED"));
        getContentPane().setLayout(new BorderLayout());
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addInternalFrameListener(new ThisInternalFrameListener());
        setResizable(true);
        setMaximizable(true);
        setIconifiable(true);
        setClosable(true);
        toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
                .getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("CUSTOMER")));
        getContentPane().add(toolBar, BorderLayout.NORTH);
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        // Clearing the text after setAction leaves icon-only buttons, with the action's
        // ShortDescription as tooltip.
        closeButton.setText("");
        toolBar.add(closeButton);
        toolBar.addSeparator();
        refreshButton = new JButton();
        refreshButton.setAction(refreshAction);
        refreshButton.setText("");
        toolBar.add(refreshButton);
        toolBar.addSeparator();
        detailButton = new JButton();
        detailButton.setAction(detailAction);
        detailButton.setText("");
        toolBar.add(detailButton);
        smsButton = new JButton();
        smsButton.setAction(sendSmsAction);
        smsButton.setText("");
        toolBar.add(smsButton);
        toolBar.addSeparator();
        perspectiveGroup = new ButtonGroup();
        svUnitButton = new JdbRadioButton();
        // Default perspective; query may switch it to the waiter button before the frame is shown.
        svUnitButton.setSelected(true);
        svUnitButton.setText(DataModel.getDefault().getCaption("SV_UNIT"));
        perspectiveGroup.add(svUnitButton);
        toolBar.add(svUnitButton);
        waiterButton = new JdbRadioButton();
        waiterButton.setText(DataModel.getDefault().getCaption("WAITER"));
        perspectiveGroup.add(waiterButton);
        toolBar.add(waiterButton);
        tabbedPane = new JTabbedPane();
        tabbedPane.addChangeListener(new MainPaneChangeListener());
        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        // Handed to the worker in attachDesktop when the frame opens.
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
     * Runs on the worker thread; prepare fills the map that buildTabs reads (LIST plus CAPTION,
     * FIELDS and LOOKUP_FIELDS per rowset), and a false result becomes a RemoteException carrying
     * the service's fatal message.
     */
    private Object loadData() throws Exception {
    	CustomerFocused customerFocused = new RMIProxy(Consumer
                .getDefaultConsumer().getSession()).newStub(CustomerFocused.class);
        VariantHolder defaultsHolder = new VariantHolder();
        defaultsHolder.value = new HashMap<String, Object>();
        VariantHolder fatalHolder = new VariantHolder();
        
        if (customerFocused.prepare(defaultsHolder, fatalHolder)) {
        	return defaultsHolder.value;
        }
        else {
        	throw new RemoteException((String)fatalHolder.value);
        }
    }

	/**
	 * For LIST "A;B" it creates two tabs and arrays of length 2. A missing FIELDS or LOOKUP_FIELDS
	 * entry makes split throw on null; the load hook catches this and treats the frame as not
	 * ready.
	 */
	@SuppressWarnings("unchecked")
	private void buildTabs(Object result) throws Exception {
        // The finally block clears the flag even when building fails, so tab changes update
        // actions again.
        loading = true;
        
        try {
        	HashMap<String, String> defaultsFetched = (HashMap<String, String>)result;
        	String[] tabList = defaultsFetched.get("LIST").split(";");
	        dataSets = new StorageDataSet[tabList.length];
	        tables = new JdbTable[tabList.length];
	        rowCountLabels = new JLabel[tabList.length];
	        
	        for (int i = 0; i < tabList.length; i++) {
	        	String rowsetName = tabList[i];
	        	
                JPanel tabPanel = new JPanel();
                tabPanel.setLayout(new BorderLayout());
                String tabCaption = defaultsFetched.get(rowsetName + ".CAPTION");
                
                // Without a server caption, the rowset name itself is looked up in the data model
                // captions.
                if (tabCaption == null || tabCaption.length() == 0)
                    tabCaption = DataModel.getDefault().getCaption(rowsetName);
                
                tabbedPane.addTab(tabCaption, null, tabPanel, null);
                TableScrollPane tablePane = new TableScrollPane();
                tabPanel.add(tablePane, BorderLayout.CENTER);
                JdbTable table = new JdbTable();
                table.setEditable(false);
                tables[i] = table;
                tablePane.setViewportView(table);
                // Sized in row heights: with a 16-pixel row this is 560 by 288 pixels.
                tablePane.setPreferredSize(new Dimension(table.getRowHeight() * 35,
                        table.getRowHeight() * 18));
                JPanel tabControlPanel = new JPanel();
                tabPanel.add(tabControlPanel, BorderLayout.SOUTH);
                GridBagLayout gridBagLayout = new GridBagLayout();
                // Column 0 takes all extra width, pushing the label and count in columns 1 and 2
                // to the right; the outer columns and rows are 5-pixel margins.
                gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, };
                gridBagLayout.rowHeights = new int[] { 5, 0, 5, };
                gridBagLayout.columnWeights = new double[] { 1.0, 0.0, 0.0, 0.0, };
                tabControlPanel.setLayout(gridBagLayout);
                JLabel label = new JLabel();
                label.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
                tabControlPanel.add(label, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
                                0), 0, 0));
                JLabel valueLabel = new JLabel();
                // Stays "0" until a refresh writes the loaded row count.
                valueLabel.setText("0");
                tabControlPanel.add(valueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
                                0), 0, 0));
                rowCountLabels[i] = valueLabel;
                
                StorageDataSet dataSet = new StorageDataSet();
                dataSets[i] = dataSet;
                String[] fieldsFetched = defaultsFetched.get(rowsetName + ".FIELDS").split(";");
                String[] lookupFieldsFetched = defaultsFetched.get(rowsetName
                        + ".LOOKUP_FIELDS").split(";");

                // Meta description of the columns from which the data set structure is built
                RecordFormat recordFormat0 = new RecordFormat("@");

                // Per field, FLD_ID holds the bare name, FLD_RS_ID the name as listed and CODE_TBL
                // any lookup table.
                recordFormat0.appendField(new RecordFieldFormat(FIELD_ID,
                        FIELD_ID, 22, 30, 0));
                recordFormat0.appendField(new RecordFieldFormat(FIELD_RS_ID,
                        FIELD_RS_ID, 22, 50, 0));
                recordFormat0.appendField(new RecordFieldFormat(FIELD_CODE_TBL,
                        FIELD_CODE_TBL, 22, 30, 0));

                RecordSet recordSet0 = new RecordSet(recordFormat0);
                
                for (String field : fieldsFetched) {
                	Record r = recordSet0.append();
                	// Only the text after the first dot is kept: "T.CUST_ID" gives "CUST_ID", and
                	// "a.b.c" gives "b.c".
                	String fieldName = field.indexOf('.') >= 0
                		? field.substring(field.indexOf('.') + 1) : field;
                	
                    r.getField(FIELD_ID).setString(fieldName);
                    r.getField(FIELD_RS_ID).setString(field);
                    
                    // Lookup entries look like "STATUS=STATUS_TBL" and match on the bare field
                    // name; when several match, the last one sets CODE_TBL.
                    for (String lookupField : lookupFieldsFetched) {
                    	String[] nvp = lookupField.split("=");
                    	
                    	if (fieldName.equals(nvp[0]) && nvp.length >= 2)
                        	r.getField(FIELD_CODE_TBL).setString(nvp[1]);
                    }
                    
                    r.post();
                }
                
                DataSetHelper.buildMeta(dataSet, recordSet0, null);
                // The table is bound after buildMeta gives the data set its columns, so each tab
                // shows empty columns until a refresh.
                table.setDataSet(dataSet);
	        }
        }
        finally {
        	loading = false;
        }
        
        // Packing after the tabs exist sizes the frame to the tables' preferred sizes.
        pack();
    }

    private void checkQueryRight() throws Exception {
        VariantHolder fatalHolder = new VariantHolder();
        
        // Runs on the worker thread after loadData and stores only the yes/no answer.
        canQuery = SysUserPaHelper.validate(null, "CUSTOMER_FOCUSED_QUERY", Global.UNKNOWN_ID,
        	fatalHolder);
    }
    
    /**
     * Recomputes button states for the selected tab; it returns when no tab is selected. SMS needs
     * at least one row plus both the MOBILE_NUM and SMS_ENABLED columns.
     */
    private void updateActionStates() {
    	if (tabbedPane.getSelectedIndex() < 0)
    		return;
    	
    	StorageDataSet dataSet = dataSets[tabbedPane.getSelectedIndex()];
    	
    	detailAction.setEnabled(dataSet.hasColumn("CUST_ID") != null ||
    			dataSet.hasColumn("OWNER_ID") != null && dataSet.getRowCount() > 0);
    	sendSmsAction.setEnabled(dataSet.getRowCount() > 0
    			&& dataSet.hasColumn("MOBILE_NUM") != null
    			&& dataSet.hasColumn("SMS_ENABLED") != null);
    }
    
    private class CloseAction extends AbstractAction {
        public CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            if (!Beans.isDesignTime())
                putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/close.png")));
            putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Fires the closing event instead of disposing, so the toolbar button takes the same
            // path as the title-bar close.
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }

    private class MainPaneChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent event) {
			if (loading)
				return;
			
			updateActionStates();
		}
	}

    /**
     * Drives the frame's life cycle: the first open loads, closing stops the worker, and closed
     * disposes any separate window that still holds the toolbar.
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {
        @Override
        public void internalFrameOpened(InternalFrameEvent e) {
            if (!firstOpen)
                return;

            // The toolbar is passed along with the bottom panel and the title.
            worker.attachDesktop(getTitle(), 3, bottomPanel, new Component[] { toolBar, });
            worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                	// If loadData throws, checkQueryRight is skipped and canQuery keeps its
                	// default of false.
                	Object result = loadData();
                	checkQueryRight();
                	
                	return result;
                }
            });
            // Each of the three callbacks clears all three, so later refreshes, which set only a
            // worker and a hook, run without these close-on-failure handlers.
            worker.setCorrector(new WireWorker.Corrector() {
                public void correct(Throwable t) {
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
            worker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    worker.setHook(null);
                    worker.setCorrector(null);
                    worker.setResumer(null);
                    firstOpen = false;
                    boolean ready = true;
                    
                    try {
                    	// Tabs must exist before updateActionStates, which indexes dataSets by the
                    	// selected tab.
                    	CustomerFocusedFrame.this.buildTabs(result);
                    	CustomerFocusedFrame.this.updateActionStates();
                    }
                    catch (Exception e) {
                    	ready = false;
                        JOptionPane.showMessageDialog(CustomerFocusedFrame.this,
                                ExceptionFormat.format(e), CustomerFocusedFrame.this.getTitle(), 0);
                    }
                    
                    if (autoRefresh && canQuery && ready && dataSets != null && dataSets.length > 0)
                    	SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
										(String)refreshAction.getValue("ActionCommandKey")));
							}
						});
                    
                    // Close the frame when the user lacks the query right or nothing could be loaded
                    if (!canQuery || !ready || dataSets == null || dataSets.length == 0)
                        fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            worker.start();
        }

        @Override
        public void internalFrameClosing(InternalFrameEvent e) {
            // The worker is interrupted first so that no later hook touches the disposed frame's
            // tables.
            worker.interrupt();
            CustomerFocusedFrame.this.dispose();
        }

        @Override
        public void internalFrameClosed(InternalFrameEvent e) {
            // If the toolbar's top-level ancestor at this point is a Window, it is disposed
            // together with the frame.
            Container top = toolBar.getTopLevelAncestor();
            if (top instanceof Window)
                ((Window) top).dispose();
        }
    }
    
    private class RefreshAction extends AbstractAction {
        public RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);
            if (!Beans.isDesignTime())
                putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
            putValue("ShortDescription", DataModel.getDefault().getCaption("REFRESH"));
        }

        /**
         * Sends one empty TransientRecordSet per tab and expects filled record sets back in the
         * same holder; a false run result becomes an exception with the service's message.
         */
        public void actionPerformed(ActionEvent e) {
            worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                	CustomerFocused customerFocused = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                			.newStub(CustomerFocused.class);
        	        VariantHolder fatalHolder = new VariantHolder();
        	        HashMap<String, Object> argumentIn = new HashMap<String, Object>();
        	        
            	    // The perspective is read from the radio buttons when the worker runs, not
            	    // when the button is pressed.
            	    argumentIn.put(ARGUMENT_PERSPECTIVE, svUnitButton.isSelected()
            	    		? PERSPECTIVE_SV_UNIT : PERSPECTIVE_WAITER);
        	        
            	    TransientRecordSet[] trs = new TransientRecordSet[dataSets.length];
            	    
            	    for (int i = 0; i < trs.length; i++)
            	    	trs[i] = new TransientRecordSet();
            	    
        	        VariantHolder dataHolder = new VariantHolder();
        	        
        	        dataHolder.value = trs;
        	        
        	        if  (!customerFocused.run(argumentIn, dataHolder, fatalHolder))
        	        	throw new Exception((String)fatalHolder.value);
        	        
        	        return dataHolder.value;
                }
            });
            worker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                	// Results are matched to tabs by position, so rsArray[i] loads into
                	// dataSets[i].
                	RecordSet[] rsArray = (RecordSet[])result;
                	
                	for (int i = 0; i < dataSets.length; i++) {
                		// Only non-empty sets are emptied before loading, so each refresh replaces
                		// the rows rather than appending to them.
                		if (dataSets[i].getRowCount() > 0)
                			dataSets[i].empty();
                		
                		DataSetHelper.loadFromRecordSet(dataSets[i], rsArray[i]);
                		// Moving to the first row gives the detail action a current row right
                		// after loading.
                		dataSets[i].first();
                		rowCountLabels[i].setText(Integer.toString(dataSets[i].getRowCount()));
                	}
                	
                	// Rerun so the detail and SMS buttons reflect the new row counts.
                	updateActionStates();
                }
            });
            worker.start();
        }
    }
    
    private class DetailAction extends AbstractAction {
        public DetailAction() {
            super(DataModel.getDefault().getCaption("DETAIL"));
            if (!Beans.isDesignTime())
                putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/detail.png")));
            putValue("ShortDescription", DataModel.getDefault().getCaption(
                    "DETAIL"));
        }

        public void actionPerformed(ActionEvent e) {
            if (tabbedPane.getSelectedIndex() < 0)
            	return;
            
        	StorageDataSet dataSet = dataSets[tabbedPane.getSelectedIndex()];
        	
        	// Needs at least one row plus both key columns; otherwise the click does nothing.
        	if (dataSet == null || dataSet.getRowCount() <= 0 || dataSet.hasColumn("CUST_ID")
        			== null || dataSet.hasColumn("OWNER_ID") == null)
        		return;
        	
            // The key is taken from the data set's current row, as CUST_ID then OWNER_ID.
            SysPersonnelHelper.showByKey(CustomerFocusedFrame.this,
                    "CU", new Object[] { dataSet.getBigDecimal("CUST_ID"),
                            dataSet.getBigDecimal("OWNER_ID") });
        }
    }
    
    private class SendSmsAction extends AbstractAction {
        public SendSmsAction() {
            super(DataModel.getDefault().getCaption("SMS"));
            if (!Beans.isDesignTime())
                putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/sms.png")));
            putValue("ShortDescription", DataModel.getDefault().getCaption("SMS"));
        }

        public void actionPerformed(ActionEvent e) {
            if (tabbedPane.getSelectedIndex() < 0)
            	return;
            
        	StorageDataSet src = dataSets[tabbedPane.getSelectedIndex()];
            
            // Without both SMS columns the click does nothing; an empty selection still sends an
            // empty data set.
            if (src.hasColumn("SMS_ENABLED") == null || src.hasColumn("MOBILE_NUM") == null)
            	return;
            
            Column[] srcColumns = src.getColumns();
            Column[] dataColumns = new Column[srcColumns.length];
            
            for (int i = 0; i < srcColumns.length; i++) {
            	Column column = new Column();
            	
            	// A column with a model gets a fresh column bound to the same model and
            	// visibility; any other column is cloned, so the copy matches src's structure.
            	if (srcColumns[i].getModel() != null) {
            		column.setModel(srcColumns[i].getModel());
            		column.setVisible(srcColumns[i].getVisible());
            	}
            	else
            		column = srcColumns[i].cloneColumn();
            	
            	dataColumns[i] = column;
            }
            
            StorageDataSet dataSet = new StorageDataSet();
            
            dataSet.setColumns(dataColumns);
            dataSet.open();
            DataRow srcRow = new DataRow(src);
            DataRow dataRow = new DataRow(dataSet);
            // Table row indexes are used directly as data set row indexes.
            int[] selectedRows = tables[tabbedPane.getSelectedIndex()].getSelectedRows();
            
            for (int i = 0; i < selectedRows.length; i++) {
            	src.getDataRow(selectedRows[i], srcRow);
            	
            	// Only rows with SMS enabled and a non-empty mobile number are copied: of three
            	// selected rows, one with SMS disabled, two are sent.
            	if (BoolStr.getBoolean(srcRow.getString("SMS_ENABLED"))
            			&& srcRow.getString("MOBILE_NUM").length() > 0) {
            		srcRow.copyTo(dataRow);
            		dataSet.addRow(dataRow);
            	}
            }
            
            dataSet.post();
            // The filtered copy goes to the SMS frame, with MOBILE_NUM named as the number column.
            SmsGenerateFrame.send(dataSet, "MOBILE_NUM", "CUSTOMER");
        }
    }
}
