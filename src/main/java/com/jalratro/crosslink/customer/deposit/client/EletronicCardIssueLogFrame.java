/*
 * Shows the electronic card issue log as a read-only list, scoped to a unit hierarchy picked in a
 * toolbar combo, and lets the user reclaim or resend the cards on selected rows. The array
 * returned by prepareData is consumed by index in prepared, which fills the code lookup datasets,
 * the unit combo and the message template. listEntity asks the remote EletronicCardIssueLog
 * service for rows of the selected unit. Both actions copy the selected rows into a RecordSet and
 * call the remote EletronicCardIssue service through the shared worker. Permissions set in
 * checkPrivileges decide in showStatus whether those actions are enabled.
 */
package com.jalratro.crosslink.customer.deposit.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.customer.deposit.intf.EletronicCardIssue;
import com.jalratro.crosslink.customer.deposit.intf.EletronicCardIssueLog;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

public class EletronicCardIssueLogFrame extends SingleDataSetFrame {

	/**
	 * Lookup datasets that back the description picklists; each is filled in prepared from a code
	 * RecordSet holding CODE and DESCRIPTION columns.
	 */
	private StorageDataSet custBndSet;
	private StorageDataSet scopeSet;
	private StorageDataSet daTypeSet;
	private StorageDataSet issModeSet;
	
	private JComboBox unitHierCombo;
	private JButton reclaimButton;
	private JButton resendButton;
	private JLabel unitHierLabel;
	private JScrollPane footerScrollPane;
	private JTextArea templetArea;
	
	/**
	 * Stays empty unless the CUST_SMS_TEMPLET codes contain an EC_ISSUE entry, in which case its
	 * description becomes the starting text of the template area.
	 */
	private String templetText = "";
	
    /**
     * Set from user permissions in checkPrivileges; showStatus combines each with a non-empty list
     * to enable its action.
     */
    private boolean canReclaim = false;
    private boolean canResend = false;
    
	public EletronicCardIssueLogFrame() {
		setBounds(0, 0, 800, 600);
		buildComponents();
		pack();
	}
	
	private void buildComponents() {
		custBndSet = new StorageDataSet();
		 
		scopeSet = new StorageDataSet();
		  
		daTypeSet = new StorageDataSet();
		   
		issModeSet = new StorageDataSet();
		
		// The columns are only bound to data-model fields here; those marked setVisible(0) are
		// hidden from the table but stay in dataSet, so their id values travel with each row.
		Column cardNumColumn = new Column();
		cardNumColumn.setModel("EC_ISS_LOG.CARD_NUM");
		
		Column custIdColumn = new Column();		
		custIdColumn.setVisible(0);
		custIdColumn.setModel("CARD.CUST_ID");
		
		Column custOwnerIdColumn = new Column();
		
		custOwnerIdColumn.setVisible(0);
		custOwnerIdColumn.setModel("EC_ISS_LOG.CUST_OWNER_ID");
		
		Column custNumColumn = new Column();		
		custNumColumn.setModel("CUST.CUST_NUM");
		
		Column custNameColumn = new Column();
		  
		custNameColumn.setModel("CUST.CUST_NAME");
		
		Column custBndColumn = new Column();
		  
		custBndColumn.setVisible(0);
		custBndColumn.setModel("EC_ISS_LOG.CUST_BND");
		
		Column custBndDescColumn = new Column();
		  
		custBndDescColumn.setEditable(false);
		// Lookup: the row's CUST_BND is matched against custBndSet.CODE and the matching
		// DESCRIPTION is shown; custBndSet is loaded from the BOOLEAN codes in prepared.
		custBndDescColumn.setPickList(new PickListDescriptor(custBndSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CUST_BND" }, "DESCRIPTION", true));
		custBndDescColumn.setModel("SYS_CODE_DESC.CUST_BND_DESC");
		
		Column daIdColumn = new Column();
		 
		daIdColumn.setVisible(0);
		daIdColumn.setModel("DA.DA_ID");
		
		Column daOwnerIdColumn = new Column();
		 
		daOwnerIdColumn.setVisible(0);
		daOwnerIdColumn.setModel("DA.OWNER_ID");
		
		Column daTypeColumn = new Column();
		 
		daTypeColumn.setVisible(0);
		daTypeColumn.setModel("DA.DA_TYPE");
		
		Column daTypeDescColumn = new Column();
		 
		daTypeDescColumn.setEditable(false);
		daTypeDescColumn.setPickList(new PickListDescriptor(daTypeSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DA_TYPE" }, "DESCRIPTION", true));
		daTypeDescColumn.setModel("SYS_CODE_DESC.DA_TYPE_DESC");
		
		Column balanceColumn = new Column();
		 
		balanceColumn.setModel("DA.BALANCE");
		
		Column issModeColumn = new Column();
		issModeColumn.setVisible(0);
		issModeColumn.setModel("EC_ISS_LOG.ISS_MODE");
		
		Column issModeDescColumn = new Column();
		  
		issModeDescColumn.setEditable(false);
		issModeDescColumn.setPickList(new PickListDescriptor(issModeSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "ISS_MODE" }, "DESCRIPTION", true));
		issModeDescColumn.setModel("SYS_CODE_DESC.ISS_MODE_DESC");
		
		Column destAddrColumn = new Column();
		
		destAddrColumn.setModel("EC_ISS_LOG.DEST_ADDR");
		
		Column oprIdColumn = new Column();
		 
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("EC_ISS_LOG.OPR_ID");
		
		Column oprCodeColumn = new Column();
		oprCodeColumn.setModel("OPR.OPR_CODE");
		
		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");
		
		Column opTimeColumn = new Column();
		opTimeColumn.setModel("EC_ISS_LOG.OP_TIME");
		
		Column opDateColumn = new Column();
		opDateColumn.setModel("EC_ISS_LOG.OP_DATE");
		
		// The array order is the column order of dataSet and of the list table.
		dataSet.setColumns(new Column[] {
				cardNumColumn, custIdColumn, custOwnerIdColumn, custNumColumn,
				custNameColumn, custBndColumn, custBndDescColumn, daIdColumn,
				daOwnerIdColumn, daTypeColumn, daTypeDescColumn, balanceColumn,
				issModeColumn, issModeDescColumn, destAddrColumn, oprIdColumn,
				oprCodeColumn, oprNameColumn, opTimeColumn, opDateColumn
		});

		setTitle(DataModel.getDefault().getCaption("EC_ISS_LOG"));
		
		// Size is tied to row height, so a row height of 16 gives a 640 by 240 list area.
		listTablePane.setPreferredSize(new Dimension(
				40 * listTable.getRowHeight(), 15 * listTable.getRowHeight()));

		reclaimButton = new JButton();
		reclaimButton.setAction(reclaimAction);
		// Clearing the text after setAction leaves only the action's icon on the toolbar button.
		reclaimButton.setText("");
		mainToolBar.add(reclaimButton);
		
		mainToolBar.addSeparator();

		resendButton = new JButton();
		resendButton.setAction(resendAction);
		resendButton.setText("");
		mainToolBar.add(resendButton);
		
		mainToolBar.addSeparator();	
		
		unitHierLabel = new JLabel();
		unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
		mainToolBar.add(unitHierLabel);
		
		unitHierCombo = new JComboBox();
		unitHierCombo
				.addItemListener(new EletronicCardIssueLogFrame.UnitHierComboItemListener());
		// The prototype of 12 'A' characters fixes the combo width, whatever the length of the
		// hierarchy names.
		unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 12));
		mainToolBar.add(unitHierCombo);
		
		// The footer holds the editable template text that ResendAction sends with each resend.
		listFooterPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("TEMPLET"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		
		footerScrollPane = new JScrollPane();
		listFooterPanel.add(footerScrollPane, BorderLayout.CENTER);
		
		templetArea = new JTextArea();
		templetArea.setRows(2);
		footerScrollPane.setViewportView(templetArea);
		
	}
	
	@Override
	protected Object prepareData() throws Exception {
		// Slots: 0 unit hierarchy scope, 1 BOOLEAN codes, 2 issue modes, 3 deposit account types,
		// 4 message templates; prepared reads them by these indexes.
		RecordSet[] data = new RecordSet[5];

        data[0] = CustomerServiceScopeHelper.getRecordSet(null,
				CustomerServiceScopeHelper.BUSINESS_DEPOSIT);
        data[1] = SysCodeHelper.getRecordSet("BOOLEAN");
        data[2] = SysCodeHelper.getRecordSet("EC_ISS_MODE");
        data[3] = SysCodeHelper.getRecordSet("DA_TYPE");
        data[4] = SysCodeHelper.getRecordSet("CUST_SMS_TEMPLET");
        
        // A missing or non-numeric parameter is swallowed, leaving defaultDays at -1 so
        // initializeFilter sets no default dates.
        try{
            defaultDays = new Integer(SysParameterHelper
                    .getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
        }catch(Exception ex){

        }
        return data;
	}

	@Override
	protected void prepared(Object data) {
		// The list is read-only, so the new, save, cancel and delete controls are disabled and
		// hidden.
		newAction.setEnabled(false);
		newButton.setVisible(false);
		saveAction.setEnabled(false);
		saveButton.setVisible(false);
		cancelAction.setEnabled(false);
		cancelButton.setVisible(false);
		// Also hides the toolbar component placed right after the cancel button.
		mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1)
				.setVisible(false);
		deleteAction.setEnabled(false);
		deleteButton.setVisible(false);
        
		RecordSet[] recordSets = (RecordSet[]) data;
		// Note the mapping: slot 1 (BOOLEAN) feeds custBndSet, slot 2 issModeSet, slot 3
		// daTypeSet.
		DataSetHelper.loadFromRecordSet(scopeSet, recordSets[0]);
		DataSetHelper.loadFromRecordSet(custBndSet, recordSets[1]);
		DataSetHelper.loadFromRecordSet(issModeSet, recordSets[2]);
		DataSetHelper.loadFromRecordSet(daTypeSet, recordSets[3]);

		Vector combo = new Vector();
		// Each combo item pairs the hierarchy's ROOT_UNIT_ID number with its UNIT_HIER_NAME;
		// listEntity and both actions later cast that code back to BigDecimal.
		for (int i = 0; i < recordSets[0].recordCount(); i++) {
			CodeValue codeValue = new CodeValue(recordSets[0].getRecord(i)
					.getField("ROOT_UNIT_ID").getNumber(), recordSets[0]
					.getRecord(i).getField("UNIT_HIER_NAME").getString());
			combo.add(codeValue);
		}
		unitHierCombo.setModel(new DefaultComboBoxModel(combo));
		if (combo.size() > 0) {
			unitHierCombo.setSelectedIndex(0);
		}
		
		RecordSet rs = recordSets[4];
		// Searches the CODE column from the first record; a negative result means no EC_ISSUE
		// template, and templetText keeps its previous value.
		int index = rs.locate(0, "CODE", "EC_ISSUE", 0);
		if (index >= 0) {
			templetText = rs.getRecord(index).getField(
					"DESCRIPTION").getString();
		}
		templetArea.setText(templetText);
	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder errorMessage = new VariantHolder();
		canView = SysUserPaHelper.validate(null,
				"ELETRONIC_CARD_LOG_VIEW", Global.UNKNOWN_ID, errorMessage);
		canInsert = false;
		canModify = false;
		canDelete = true;

		// The same errorMessage holder is reused for every check, so it only keeps text from the
		// last validation that wrote to it.
		canReclaim = SysUserPaHelper.validate(null,
				"ELETRONIC_CARD_RECLAIM", Global.UNKNOWN_ID, errorMessage);
		canResend = SysUserPaHelper.validate(null, "ELETRONIC_CARD_RESEND",
				Global.UNKNOWN_ID, errorMessage);
	}
	
	@Override
	protected void showStatus() {
		super.showStatus();
		// Called after each status change, so the actions turn off as soon as the list becomes
		// empty, e.g. after a unit change or after the last row is reclaimed.
		reclaimAction.setEnabled(canReclaim && dataSet.rowCount() > 0);
		resendAction.setEnabled(canResend && dataSet.rowCount() > 0);
	}
	
    /**
     * -1 marks "no default"; only a positive value triggers date defaults in initializeFilter.
     */
    private int defaultDays = -1;

    private ReclaimAction reclaimAction = new ReclaimAction();

    private ResendAction resendAction = new ResendAction();
    
	@Override
	protected void initializeFilter(DataSet filter) {
		// With defaultDays 7 and today the 10th, TO_DATE becomes the 10th and FROM_DATE the 4th, a
		// span of 7 days counting both ends. The FROM step moves the same calendar back only after
		// TO has been set.
		if(defaultDays>0){
			Calendar calendar = Calendar.getInstance();
			
			String key = "DOC_DATE#TO_DATE";
			// DOC_DATE TO_DATE
			if (filter.hasColumn(key) != null) {
				filter.setDate(key, new Date(calendar.getTimeInMillis()));
			}
			
			key = "DOC_DATE#FROM_DATE";
			// DOC_DATE FROM_DATE
			if (filter.hasColumn(key) != null) {
				calendar.add(Calendar.DATE, -(defaultDays-1));
				filter.setDate(key, new Date(calendar.getTimeInMillis()));
			}
		}
	}

	@Override
	protected Object listEntity(Object filter) throws Exception {
		// Without a selected hierarchy the remote list is still called, with Global.UNKNOWN_ID as
		// the unit.
		BigDecimal unitId = Global.UNKNOWN_ID;
		if (unitHierCombo.getSelectedItem() != null) {
			unitId = (BigDecimal)((CodeValue) unitHierCombo.getSelectedItem()).code;
		}
		
		VariantHolder result = new VariantHolder();
		// The holder starts with an empty TransientRecordSet for the remote call to fill; a false
		// return becomes an Exception carrying the server's message.
		result.value = new TransientRecordSet();
		VariantHolder errorMessage = new VariantHolder();
		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(EletronicCardIssueLog.class).list(unitId, filter,
				result, errorMessage)) {
			throw new Exception((String) errorMessage.value);
		}
		return result.value;
	}

	private class ReclaimAction extends AbstractAction {

		ReclaimAction() {
			super(DataModel.getDefault().getCaption("RECLAIM"), null);
			if (!Beans.isDesignTime()) {

				putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/"
						+ "buttons/reclaim.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"RECLAIM"));
		}

		public void actionPerformed(
				ActionEvent actionEvent) {
			// A click while another job is running is ignored rather than queued.
			if (!worker.isIdle()) {
				return;
			}
			// The selection is captured once, so the hook below deletes exactly the rows that were
			// sent, even if the user changes the selection meanwhile.
			final int[] selectedRows = listTable.getSelectedRows();
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					BigDecimal deptId = Global.UNKNOWN_ID;
					if (unitHierCombo.getSelectedItem() != null) {
						deptId = (BigDecimal) ((CodeValue) unitHierCombo.getSelectedItem()).code;
					}
					// The record format is built from dataSet's metadata, so each Record carries
					// every column, the hidden id columns included.
					RecordFormat format = new RecordFormat("@");
					DataSetHelper.saveMetaToRecordFormat(dataSet, format);
					RecordSet records = new RecordSet(format);
					Record record;
					DataRow dataRow = new DataRow(dataSet);
					int rows[] = selectedRows;
					for (int row : rows) {
						// Rows are read through the table's dataset, using the table's row
						// indexes.
						listTable.getDataSet().getDataRow(row, dataRow);
						record = new Record(format);
						DataSetHelper.saveRowToRecord(dataRow, record);
						records.append(record);
					}
					
					EletronicCardIssue eletronicCardSale = new RMIProxy(Consumer.getDefaultConsumer()
							.getSession()).newStub(EletronicCardIssue.class);
					VariantHolder errorMessage = new VariantHolder();
					// Reclaim passes null where resend passes the template map; a false return
					// raises the server message as an Exception.
					if (!eletronicCardSale.reclaim(deptId, null, records, errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}
					return null;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// The hook removes itself so a later job on the shared worker does not rerun
					// this row removal.
					worker.setHook(null);
					int[] rows = selectedRows;
					// Delete from the last selected row so earlier indexes stay valid
					for (int i = rows.length - 1; i >= 0; --i) {
						dataSet.goToRow(rows[i]);
						dataSet.deleteRow();
					}
					// Commits the local deletions so they are not kept as pending edits, and
					// setModified(false) keeps the frame from reporting unsaved changes.
					dataSet.mergeChanges(true);
					setModified(false);
					showStatus();
				}
			});
			worker.start();
		}
	}
	
	/**
	 * Resend action
	 */
	private class ResendAction extends AbstractAction {

		/**
		 * Create action
		 */
		ResendAction() {
			super(DataModel.getDefault().getCaption("RESEND"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/"
						+ "buttons/send.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"RESEND"));
		}

		/**
		 * Do the action
		 * 
		 * @param actionEvent
		 *            Action event
		 */
		public void actionPerformed(
				ActionEvent actionEvent) {
			if (!worker.isIdle()) {
				return;
			}
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					BigDecimal deptId = Global.UNKNOWN_ID;
					if (unitHierCombo.getSelectedItem() != null) {
						deptId = (BigDecimal) ((CodeValue) unitHierCombo.getSelectedItem()).code;
					}
					RecordFormat format = new RecordFormat("@");
					DataSetHelper.saveMetaToRecordFormat(dataSet, format);
					RecordSet records = new RecordSet(format);
					Record record;
					DataRow dataRow = new DataRow(dataSet);
					// Unlike reclaim, the selection is read when the job runs, not when the button
					// is clicked.
					int rows[] = listTable.getSelectedRows();
					for (int row : rows) {
						listTable.getDataSet().getDataRow(row, dataRow);
						record = new Record(format);
						DataSetHelper.saveRowToRecord(dataRow, record);
						records.append(record);
					}
					
					EletronicCardIssue eletronicCardSale = new RMIProxy(Consumer.getDefaultConsumer()
							.getSession()).newStub(EletronicCardIssue.class);
					// The template is read from the text area at send time, so edits in the footer
					// apply to this resend without being saved anywhere.
					HashMap templet = new HashMap();
					templet.put("TEMPLET", templetArea.getText());
					VariantHolder errorMessage = new VariantHolder();
					if (!eletronicCardSale.resend(deptId, templet, records, errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}
					return null;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					worker.setHook(null);
					// Resend changes no rows locally; only the action states are refreshed.
					showStatus();
				}
			});
			worker.start();
		}
	}
	
	private class UnitHierComboItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			// Rows loaded for the previous hierarchy are dropped, so the list stays empty until it
			// is reloaded for the new unit, and showStatus then disables both actions.
			dataSet.empty();
			showStatus();
		}

	}

}
