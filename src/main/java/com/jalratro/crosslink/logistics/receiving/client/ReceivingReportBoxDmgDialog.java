/*
 * Shows a modal dialog in which a user records, per product, how much of one box's received
 * quantity is damaged, and writes the result back into a record set the caller passes in. show()
 * picks an owner window, stores the editable flag, box code and record set, then blocks until the
 * dialog is disposed and returns whether Confirm was used. When the window opens, a worker gathers
 * spec data and hands it to loadData(). loadData() fetches the box contents through a remote Box
 * stub and fills boxDataSet, which the table shows either directly or through detailDataSet, where
 * spec numbers are spread into per-spec columns. Confirm then appends, updates or deletes one
 * record per product in the caller's record set, keyed by box code and product code.
 */
package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public class ReceivingReportBoxDmgDialog extends JDialog {
	
	ClearAllAction clearAllAction = new ClearAllAction();
	SelectAllAction selectAllAction=new SelectAllAction();
	private ConfirmAction confirmAction=new ConfirmAction();
	private CancelAction cancelAction = new CancelAction();
	private JPanel buttonPanel;
	private JPanel spacerPanel;
	private JToolBar toolBar;
	private JButton selectAllButton;
	private JButton clearAllButton;
	private JButton cancelButton;
	private JButton confirmButton;
	private JCheckBox spreadOutCheckBox;
	private StorageDataSet boxDataSet;
	private TdDataSet detailDataSet;
	private StorageDataSet specDataSet;
	private JdbTable listTable;
	private TableScrollPane tableScrollPane; 
	private JPanel tablePanel;
	private boolean confirmed=false;
	private VisibleWireWorker worker;
	{
		worker=new VisibleWireWorker();
	}
	private String boxCode;
	private RecordSet recordSet;
	
	private void loadData(Object data) {
		// Sorts rows by box code, then product id; the new boolean array leaves every descending
		// flag false.
		SortDescriptor sortDescriptor=new SortDescriptor("UIDX$",new String[]{"BOX_CODE","PROD_ID"},new boolean[3],Locale.getDefault().toString(), 3);
        boxDataSet.dropIndex(sortDescriptor, null);
        boxDataSet.addIndex(sortDescriptor, null);
		// The array layout is set by the worker in windowOpened: [0] spec values, [1] spec
		// captions, [2] default spec number, [3] spec record set.
		Object[] objects=(Object[])data;
		// specDataSet backs the SPEC_CODE, SPEC_NUM and SPEC_NAME pick lists defined in buildUi.
		DataSetHelper.loadFromRecordSet(specDataSet,(RecordSet)objects[3]);
		listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		listTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		// SPEC_NUM becomes the expanded key, so each value column is split into one column per
		// spec; the column listener relies on the resulting names having the form DEL_QTY$<suffix>
		// and QTY$<suffix>.
		detailDataSet.setKeyColumns(new String[]{ 
				"RCR_NUM", 
				"BOX_CODE", 
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"});
		detailDataSet.setValueColumns(new String[]{ 
				"DEL_QTY=#S","QTY=S"
		});
		detailDataSet.setEnabledValueColumns(new String[]{"DEL_QTY","QTY"});
        detailDataSet.setExpandedKeyValues((ArrayList)objects[0]);
        detailDataSet.setExpandedKeyCaptions((HashMap)objects[1]);
        detailDataSet.setExpandedKeyName("SPEC_NUM");
        detailDataSet.setDefaultExpandedKeyValue((Variant)objects[2]);
        try {
        	// Keeps the column listener from validating the values written during the load; the
        	// finally block clears it even when loading throws.
        	loading=true;
        	// With a box code the rows come from the server and can be edited; without one the
        	// dialog only shows the rows passed in.
        	if(boxCode!=null){
        		listTable.setEditable(editable);
        		boxDataSet.getColumn("DEL_QTY").setEditable(editable);
        		Box box=new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Box.class);
        		VariantHolder result=new VariantHolder();
    			// Only slot 1 is pre-filled, and slot 1 is the one read back after the call.
    			TransientRecordSet[] transientRecordSets=new TransientRecordSet[3];
    			transientRecordSets[1]=new TransientRecordSet();
    			result.value=transientRecordSets;
        		VariantHolder errorMsg=new VariantHolder();
        		try {                  
	            	// A false return turns the server's error text into a RuntimeException that
	            	// leaves loadData; a RemoteException is only shown, and loading then carries
	            	// on with whatever result holds.
	            	if(!box.get(boxCode, result,errorMsg)){
	            		throw new RuntimeException((String)errorMsg.value);
	            	}
	            }catch (RemoteException e) {
	    			JOptionPane.showMessageDialog(this,e.getMessage(),getTitle(), JOptionPane.ERROR_MESSAGE);
	            }
	            RecordSet rs=((RecordSet[])result.value)[1];
	            DataSetHelper.loadFromRecordSet(boxDataSet, rs);
	            boxDataSet.first();
	            // Stamps the dialog's box code onto every loaded row.
	            while (boxDataSet.inBounds()) {
	            	boxDataSet.setString("BOX_CODE", boxCode);
	            	boxDataSet.post();
	            	boxDataSet.next();
				}
	            
	            // Restores amounts entered earlier: the caller's records for this box are found
	            // through a BOX_CODE index and matched to rows by PROD_ID. For example, a record
	            // with BOX_CODE B1, PROD_ID 7 and QTY 2 gives the B1 row for product 7 a DEL_QTY
	            // of 2.
	            if (recordSet!=null&&recordSet.recordCount()>0){
	                Index index=new Index(new String[]{"BOX_CODE"});
	                index.build(recordSet);
	                Record[] boxItems= index.list(boxCode);
	                if(boxItems!=null){
	                    // The locate key row holds only PROD_ID, so locate matches on the product
	                    // alone.
	                    DataRow row=new DataRow(boxDataSet,"PROD_ID");
	                	for (int i = 0; i < boxItems.length; i++) {
	                		row.setBigDecimal("PROD_ID", boxItems[i].getField("PROD_ID").getNumber());
	                		if (boxDataSet.locate(row,Locate.FIRST)) {
	                			boxDataSet.setBigDecimal("DEL_QTY", boxItems[i].getField("QTY").getNumber());
							}
	                		boxDataSet.post();
						}
	                }
	            }
        	}else{
        		// In view-only mode the caller's records are loaded as the table rows.
        		listTable.setEditable(false);
        		DataSetHelper.loadFromRecordSet(boxDataSet, recordSet);
        	}
        }finally{
            loading=false;
        }
        // Binds the table to the spread-out view, matching the checkbox, which starts selected.
        detailDataSet.setDataSet(boxDataSet);
        listTable.setDataSet(null);
        listTable.setDataSet(detailDataSet);
        detailDataSet.open();
        // Must run after editable has been set, which show() does before the window opens.
        updateActionStates();
	}
	
	public ReceivingReportBoxDmgDialog() {
		super();
		init();
	}
	
	public ReceivingReportBoxDmgDialog(Dialog owner) {
		super(owner);
		init();
	}
	
	public ReceivingReportBoxDmgDialog(Frame owner) {
		super(owner);
		init();
	}
	
	/**
	 * A failure in buildUi is only printed, and the dialog is still packed and wired. The Enter
	 * bindings fire a button's action only while that button has focus.
	 */
	private void init(){
		try {
			buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();
		addWindowListener(new WindowListener());
		confirmButton.registerKeyboardAction(confirmAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_ENTER, 0),
				JComponent.WHEN_FOCUSED);
		cancelButton.registerKeyboardAction(cancelAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_ENTER, 0),
				JComponent.WHEN_FOCUSED);
	}
	
	
	private void buildUi() throws Exception {
		
		setTitle(DataModel.getDefault().getCaption("RCR_BOX_DMG"));
		setResizable(true);
		// Modal, so setVisible(true) in show() blocks until dispose().
		setModal(true);
		
		//dataSet
		boxDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		
		// Columns are defined from model names; setVisible(0) hides a column from the table.
		Column column15;
		column15 = new Column();
		column15.setVisible(0);
		column15.setModel("RCR_BOX_DMG.UNIT_ID");
		Column column1;
		column1 = new Column();
		column1.setModel("SYS_UNIT.UNIT_CODE");
		column1.setVisible(0);
		Column column2;
		column2 = new Column();
		column2.setVisible(0);
		column2.setModel("SYS_UNIT.UNIT_NAME");
		Column column5;
		column5 = new Column();
		column5.setModel("RCR_BOX_DMG.RCR_NUM");
		column5.setEditable(false);
		column5.setVisible(0);
		Column column4;
		column4 = new Column();
		column4.setModel("RCR_BOX_DMG.BOX_CODE");
		column4.setEditable(false);
		Column column3;
		column3 = new Column();
		column3.setVisible(0);
		column3.setModel("RCR_BOX_DMG.PROD_ID");
		Column column8;
		column8 = new Column();
		column8.setModel("PRODUCT.PROD_CODE");
		column8.setEditable(false);
		Column column9;
		column9 = new Column();
		column9.setVisible(0);
		column9.setModel("RCR_BXI.PROD_CLS_ID");
		Column column10;
		column10 = new Column();
		column10.setModel("PROD_CLS.PROD_CLS_CODE");
		column10.setEditable(false);
		column10.setVisible(0);
		Column column11;
		column11 = new Column();
		column11.setEditable(false);
		column11.setModel("PROD_CLS.PROD_NAME");
		Column column19;
		column19 = new Column();
		column19.setVisible(0);
		column19.setModel("PROD_CLS.SPEC_GRP_ID");
		Column column14;
		column14 = new Column();
		column14.setVisible(0);
		column14.setModel("PRODUCT.SPEC_ID");
		// The three spec pick lists look up code, number and name in specDataSet by SPEC_ID.
		Column column12;
		column12 = new Column();
		column12.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		column12.setModel("SPEC.SPEC_CODE");
		column12.setVisible(0);
		Column column13;
		column13 = new Column();
		column13.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		column13.setModel("SPEC.SPEC_NUM");
		column13.setVisible(0);
		Column column16;
		column16 = new Column();
		column16.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		column16.setModel("SPEC.SPEC_NAME");
		column16.setEditable(false);
		column16.setVisible(0);
		Column column6;
		column6 = new Column();
		column6.setVisible(0);
		column6.setModel("PROD_CLS.QTY_DIGIT");
		// Two columns share the RCR_BOX_DMG.QTY model: this one is renamed DEL_QTY and holds the
		// editable damaged amount, while column7 stays hidden and holds the received quantity that
		// Select All copies and the listener uses as the upper bound.
		Column column18;
		column18 = new Column();
		column18.setModel("RCR_BOX_DMG.QTY");
		column18.setColumnName("DEL_QTY");
		Column column7;
		column7 = new Column();
		column7.setModel("RCR_BOX_DMG.QTY");
		column7.setVisible(0);
		boxDataSet.setColumns(new Column[] { column15, column1, column2, column5,
				column4, column3, column8, column9, column10, column11,
				column19, column14, column12, column13, column16, column6,column7, column18 });
		boxDataSet.open();
		
		detailDataSet = new TdDataSet();
		// Validation is attached to the spread-out data set, whose per-spec cell names the
		// listener parses.
		detailDataSet.addColumnChangeListener(new TdDataSetColumnChangeListener());
		
		listTable = new JdbTable();
		listTable.setName("listTable");
		// This first binding shows the empty columns until loadData rebinds the table.
		listTable.setDataSet(boxDataSet);
		tableScrollPane = new TableScrollPane();
		tableScrollPane.setViewportView(listTable);
		// The preferred viewport is 25 row heights wide and 15 row heights tall.
		tableScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight()*25,listTable.getRowHeight()*15));
		toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("DETAIL")));

		selectAllButton = new JButton();
		selectAllButton.setAction(selectAllAction);
		// Clearing the text leaves the toolbar button with only the action's icon; the caption
		// remains as the tooltip.
		selectAllButton.setText("");
		toolBar.add(selectAllButton);
		clearAllButton=new JButton();
		clearAllButton.setAction(clearAllAction);
		clearAllButton.setText("");
		toolBar.add(clearAllButton);
		toolBar.addSeparator();
		spreadOutCheckBox = new JCheckBox();
		spreadOutCheckBox.setSelected(true);
		spreadOutCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		spreadOutCheckBox.addActionListener(new SpreadedCheckActionListener());
		toolBar.add(spreadOutCheckBox);
		
		tablePanel = new JPanel();
		tablePanel.setLayout(new BorderLayout());
		tablePanel.add(tableScrollPane,BorderLayout.CENTER);
		tablePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("DETAIL"), 0, 0, null, null));			
		
		buttonPanel = new JPanel();
		GridBagLayout buttonPanelLayout = new GridBagLayout();
		buttonPanelLayout.rowHeights = new int[] {5, 0, 5};
		buttonPanelLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5};
		buttonPanel.setLayout(buttonPanelLayout);
		spacerPanel = new JPanel();
		// The spacer in grid column 2 takes all extra width, pushing Confirm (column 3) and Cancel
		// (column 5) to the right with 5-pixel gap columns around them.
		buttonPanel.add(spacerPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));
		confirmButton = new JButton();
		buttonPanel.add(confirmButton, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));
		confirmButton.setAction(confirmAction);
		cancelButton = new JButton();
		buttonPanel.add(cancelButton, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));
		cancelButton.setAction(cancelAction);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(toolBar,BorderLayout.NORTH);
		getContentPane().add(tablePanel,BorderLayout.CENTER);
		getContentPane().add(buttonPanel,BorderLayout.SOUTH);
	}

	/**
	 * The owner is the parent itself if it is a Dialog or Frame, else its nearest Dialog or Frame
	 * ancestor, else none. A null parent reaches parent.getParent() and throws.
	 */
	public static boolean show(Component parent, boolean editable,String boxCode,RecordSet recordSet){
		ReceivingReportBoxDmgDialog dialog=new ReceivingReportBoxDmgDialog();
		if (parent instanceof Dialog) {
			dialog=new ReceivingReportBoxDmgDialog((Dialog)parent);
		} else if (parent instanceof Frame) {
			dialog=new ReceivingReportBoxDmgDialog((Frame)parent);
		} else {
			Container container = parent.getParent();
			while (container!=null&&!(container instanceof Dialog || container instanceof Frame)) {
				container = container.getParent();
			}
			if (container!=null) {
				if (container instanceof Dialog) {
					dialog=new ReceivingReportBoxDmgDialog((Dialog)container);
				} else {
					dialog=new ReceivingReportBoxDmgDialog((Frame)container);
				}
			} else {
				dialog=new ReceivingReportBoxDmgDialog();
			}
		}
		// These fields must be set before setVisible, because loadData reads them only once the
		// window has opened.
		dialog.editable=editable;
		dialog.boxCode=boxCode;
		dialog.recordSet=recordSet;
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
		// Only ConfirmAction sets confirmed; Cancel and closing the window leave it false.
		return dialog.confirmed;
	}
	private void updateActionStates(){
		// Confirm needs edit mode and at least one loaded row; Select All and Clear follow edit
		// mode only.
		confirmAction.setEnabled(editable&&boxDataSet.rowCount()>0);
		clearAllAction.setEnabled(editable);
		selectAllAction.setEnabled(editable);
	}
	
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CONFIRM"));
		}
		
		public void actionPerformed(ActionEvent ae) {
			// Ignores the click while the spec loading worker is still busy.
			if (!worker.isIdle()){
				return ;
			}
			// Posts any pending cell edit so it is included in the loop below.
			boxDataSet.post();
			DataRow row=new DataRow(boxDataSet);
			for (int i = 0; i < boxDataSet.rowCount(); i++) {
				boxDataSet.getDataRow(i, row);
				// A row with a null, zero or negative damaged amount needs no record. The match
				// below uses box code plus product code. No match and a positive amount appends a
				// record; a match with no amount deletes it; a match with a positive amount
				// updates its QTY. For example, product P1 with DEL_QTY 0 and an existing B1/P1
				// record deletes that record. This relies on recordSet being non-null.
				boolean canDiscard=row.isNull("DEL_QTY")||row.getBigDecimal("DEL_QTY").compareTo(BigDecimal.ZERO)<=0;
				int rlocate = recordSet.locate(0, new String[]{"BOX_CODE","PROD_CODE"}, new Object[]{boxCode,row.getString("PROD_CODE")},32);
				if (rlocate < 0) {
					if (!canDiscard) {
						Record rRecord = recordSet.append();
						rRecord.getField("PROD_ID").setNumber(row.getBigDecimal("PROD_ID"));
						rRecord.getField("PROD_CODE").setString(row.getString("PROD_CODE"));
						rRecord.getField("BOX_CODE").setString(boxCode);
						rRecord.getField("QTY").setNumber(row.getBigDecimal("DEL_QTY"));
						rRecord.post();
					}
				} else {
					if (canDiscard) {
						recordSet.delete(rlocate);
					} else {
						Record rRecord = recordSet.getRecord(rlocate);
						rRecord.getField("QTY").setNumber(row.getBigDecimal("DEL_QTY"));
						recordSet.post();
					}
				}
			}
			
			confirmed=true;
			dispose();
		}
	}
	
	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
		}
		
		public void actionPerformed(ActionEvent ae) {
			// Closes without changing the caller's record set, so show() returns false.
			confirmed=false;
			dispose();
		}
	}
	
	private class SelectAllAction extends AbstractAction{
		SelectAllAction() {
			super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
			if(!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/selectAll.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SELECT_ALL"));
		}
		/**
		 * Marks the whole received quantity of every row as damaged by copying QTY into DEL_QTY.
		 */
		public void actionPerformed(ActionEvent ae) {
			boxDataSet.first();
			while (boxDataSet.inBounds()) {
				boxDataSet.setBigDecimal("DEL_QTY", boxDataSet.getBigDecimal("QTY"));
				boxDataSet.post();
				boxDataSet.next();
			}
		}
	}
	
	private class ClearAllAction extends AbstractAction{
		ClearAllAction() {
			super(DataModel.getDefault().getCaption("CLEAR"), null);
			if (!Beans.isDesignTime())
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clear.png")));
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
		}
		/**
		 * Nulls every damaged amount; on Confirm such rows count as discardable, so their existing
		 * records are deleted.
		 */
		public void actionPerformed(ActionEvent ae) {
			boxDataSet.first();
			while (boxDataSet.inBounds()) {
				boxDataSet.setBigDecimal("DEL_QTY", (BigDecimal)null);
				boxDataSet.post();
				boxDataSet.next();
			}
		}
	}
	
	/**
	 * Set by show() before the window opens; read by loadData and updateActionStates.
	 */
	private boolean editable;
	
	/**
	 * True only inside loadData's data-writing block, where the column listener returns at once.
	 */
	private boolean loading;
	
	private class WindowListener extends WindowAdapter{
		@Override
		public void windowClosing(WindowEvent e) {
			// Disposes without touching confirmed, so show() returns false.
			ReceivingReportBoxDmgDialog.this.dispose();
		}
		
		@Override
		public void windowOpened(WindowEvent e) {
			// The four items are placed in the order loadData unpacks them; the hook then passes
			// them to loadData.
			worker.setWorker(new WireWorker.Worker() {
				
				public Object work() throws Throwable {
					Object[] data=new Object[4];
					data[0]=SpecHelper.getSpecValues();
					data[1]=SpecHelper.getSpecCaptions();
					data[2]=SpecHelper.getDefaultSpecNumber();
					data[3]=SpecHelper.getRecordSet();
					return data;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				
				public void hook(Object data) {
					loadData(data);
				}
			});
			worker.start();
		}
	}
	
	private class TdDataSetColumnChangeListener extends ColumnChangeAdapter{
		@Override
		public void validate(DataSet ds, Column column, com.borland.dx.dataset.Variant newValue) throws Exception {
			// Skips loading and null input; only the spread-out damaged-amount cells are checked.
			if(loading||newValue.isNull())return;
			if(column.getColumnName().startsWith("DEL_QTY$")){
				// Re-entering the value a cell already holds needs no further checks.
				if(!ds.isNull(column.getColumnName()) && newValue.getBigDecimal().compareTo(ds.getBigDecimal(column.getColumnName())) == 0) return;
				// Pairs the damaged cell with its received cell by suffix, e.g. DEL_QTY$3 becomes
				// QTY$3.
				String qtyColumnName = "QTY$"+column.getColumnName().substring(column.getColumnName().indexOf("$")+1, column.getColumnName().length());
				// With no received quantity in that spec cell, any damaged amount is turned back
				// into null.
				if(ds.isNull(qtyColumnName) || ds.getBigDecimal(qtyColumnName).compareTo(BigDecimal.ZERO) == 0){
					newValue.setAssignedNull();
					return;
				}
				// Rounds half-up to the row's QTY_DIGIT scale, e.g. 1.235 with QTY_DIGIT 2 becomes
				// 1.24.
				if(!newValue.isNull()) newValue.setBigDecimal(newValue.getBigDecimal().setScale(ds.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
				// The damaged amount may not exceed the received quantity of the same spec cell;
				// on failure the value is reset to the cell's current value.
				if(newValue.getBigDecimal().compareTo(ds.getBigDecimal(qtyColumnName))>0){
					JOptionPane.showMessageDialog(ReceivingReportBoxDmgDialog.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"), 
							DataModel.getDefault().getCaption("RCR_BOX_DMG.QTY"),ds.getBigDecimal(qtyColumnName)),ReceivingReportBoxDmgDialog.this.getTitle(),JOptionPane.ERROR_MESSAGE);
					if(ds.isNull(column.getColumnName())) newValue.setAssignedNull();
					else newValue.setBigDecimal(ds.getBigDecimal(column.getColumnName()));
				}else if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO)<0) {
					JOptionPane.showMessageDialog(ReceivingReportBoxDmgDialog.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), 
							DataModel.getDefault().getCaption("RCR_BOX_DMG.QTY"),BigDecimal.ZERO),ReceivingReportBoxDmgDialog.this.getTitle(),JOptionPane.ERROR_MESSAGE);
					newValue.setBigDecimal(BigDecimal.ONE);
				}
			}
		}
	}
	
	private class SpreadedCheckActionListener implements ActionListener{
		public void actionPerformed(ActionEvent e) {
			// Posts the pending edit before switching views; if it fails the checkbox is set back,
			// and the error goes to the registered exception listeners or is rethrown when none
			// exist.
			try {
				listTable.getDataSet().post();
			} catch (DataSetException de) {
				spreadOutCheckBox.setSelected(!spreadOutCheckBox.isSelected());
				if(DataSetException.getExceptionListeners()!=null)
					DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(boxDataSet, listTable, de));
				else
					throw de;
				return ;
			}
			// Selected shows the spread-out per-spec view; cleared detaches detailDataSet and
			// shows boxDataSet rows directly.
			if(spreadOutCheckBox.isSelected()){
				detailDataSet.setDataSet(boxDataSet);
				listTable.setDataSet(detailDataSet);
			}else{
				detailDataSet.setDataSet(null);
				listTable.setDataSet(boxDataSet);
			}
		}
	}
}
