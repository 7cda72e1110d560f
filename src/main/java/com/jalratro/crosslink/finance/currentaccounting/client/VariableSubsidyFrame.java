/*
 * Lets the user list product classes and vendees, fetch a computed subsidy list from the server,
 * and submit that list for generation. The two entry tables are backed by prodClsDataSet and
 * vendeeDataSet, whose code columns fill in ids, names and prices through change and custom-edit
 * listeners. Refresh sends the chosen price-difference and quantity sources plus both tables to
 * VariableSubsidy.refresh and loads the reply into the read-only listDataSet. Generate sends that
 * list with the chosen subsidy type to VariableSubsidy.generate and clears all three tables on
 * success. Every server call runs through one shared VisibleWireWorker, and showStatus is called
 * after each change to recompute which buttons and actions are enabled.
 */
package com.jalratro.crosslink.finance.currentaccounting.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.finance.currentaccounting.intf.VariableSubsidy;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Function frame that generates variable subsidies for product classes and vendees.
 */
public class VariableSubsidyFrame extends FunctionFrame {

	/**
	 * One of the four quantity-source options in quantityGroup; Refresh maps whichever one is
	 * selected to a QTY_SRC code.
	 */
	private JRadioButton			marketStockButton;
	private JToolBar				toolBar;
	private JPanel 				optionPanel;
	private JPanel				optionSpacerPanel;
	private JButton 			closeButton;
	private JButton				refreshButton;
	private JButton				generateButton;
	private JLabel				sourceLabel;
	private ButtonGroup			sourceButtonGroup;
	private JRadioButton		directSourceButton;
	private JRadioButton		discountSourceButton;
	private JLabel				quantityLabel;
	private ButtonGroup 		quantityGroup = new ButtonGroup();
	private JRadioButton		stockOnHandButton;
	private JRadioButton		returnQtyButton;
	private JRadioButton		minQtyButton;
	private JLabel				sbvTypeLabel;
	/**
	 * Holds CodeValue items built by prepared from the subsidy types loaded at first opening;
	 * Generate refuses to run while nothing is selected.
	 */
	private JComboBox				sbvTypeCombo;

	private JSplitPane			mainSplitPane;
	private JPanel				contentPanel;
	private JToolBar			prodClsToolBar;
	private JButton 			prodClsNewButton;
	private JButton 			prodClsBatchButton;
	private JButton				prodClsDeleteButton;
	private JButton 			prodClsClearButton;
	
	private JSplitPane			entitySplitPane;
	private TableScrollPane		prodClsScrollPane;
	private JPanel				prodClsPanel;
	private JdbTable			prodClsTable;
	private	JPanel				vendeePanel;
	private JToolBar			vendeeToolBar;
	private JButton 			vendeeNewButton;
	private JButton				vendeeBatchButton;
	private JButton				vendeeDeleteButton;
	private JButton 			vendeeClearButton;	
	private TableScrollPane		vendeeScrollPane;
	private JdbTable			vendeeTable;

	private JPanel				listPanel;
	private TableScrollPane		listScrollPane;
	private JdbTable			listTable;
	private JPanel 				statusPanel;
	
	/**
	 * Holds the server-computed subsidy rows shown in the bottom table; it is read-only in the UI
	 * and changes only through Refresh, deletion of a matching entry, clear actions, option
	 * changes and a successful Generate.
	 */
	private StorageDataSet		listDataSet;
	private StorageDataSet		prodClsDataSet;
	private StorageDataSet		vendeeDataSet;
	/**
	 * Staging set for the subsidy types; prepared copies its rows into sbvTypeCombo and nothing
	 * else reads it.
	 */
	private StorageDataSet		sbvTypeDataSet;

	/**
	 * Hand-off record: the product class dialog or batch add sets it just before a code is
	 * written, and the code column's change listener uses it instead of a server lookup when the
	 * codes match, then sets it back to null.
	 */
	private Record				currentProdCls=null;
	/**
	 * Hand-off record for vendees, used the same way by the vendee number column's change
	 * listener, which clears it after use.
	 */
	private Record				currentVendee=null;

	/**
	 * One worker serves the first-open load, Refresh and Generate; each run replaces the worker
	 * body and hook, and each hook resets the handlers it finds.
	 */
	private VisibleWireWorker 	worker = new VisibleWireWorker();
	/**
	 * Cache of the last price fetched by applyUnitPrice; a row with the same PROD_CLS_ID reuses it
	 * without a server call.
	 */
	private PriceValue			currentPrice = new PriceValue();
	private CloseAction 		closeAction = new CloseAction();

	private ProdClsNewAction	prodClsNewAction = new ProdClsNewAction();
	private ProdBatchAction		prodClsBatchAction = new ProdBatchAction();
	private ProdClsDeleteAction	prodClsDeleteAction = new ProdClsDeleteAction();
	private ProdClsClearAction	prodClsClearAction = new ProdClsClearAction();
	private VendeeNewAction		vendeeNewAction = new VendeeNewAction();
	protected VendeeBatchAction	vendeeBatchAction = new VendeeBatchAction();
	private VendeeDeleteAction	vendeeDeleteAction = new VendeeDeleteAction();
	private VendeeClearAction	vendeeClearAction = new VendeeClearAction();
	RefreshAction 				refreshAction = new RefreshAction();
	private GenerateAction		generateAction = new GenerateAction();

	/**
	 * Bundle named after this class's package with ".Res" appended; it supplies the
	 * generate-failure message.
	 */
	private static ResourceBundle resourceBundle = 
		ResourceBundle.getBundle(VariableSubsidyFrame.class.getPackage().
			getName() + ".Res");

	/**
	 * Invoke by Close Action
	 */
	private class CloseAction extends AbstractAction {
		/**
		 * The caption serves both as the action name and as the tooltip; toolbar buttons blank the
		 * text later, so in practice only the icon and tooltip show.
		 */
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			// The icon is loaded from the classpath only when Beans.isDesignTime is false, so a
			// GUI builder can create the action without the image resource.
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/"
								+ "buttons/close.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}
		
		public void actionPerformed(ActionEvent e) {
			// With DO_NOTHING_ON_CLOSE, doDefaultCloseAction only fires the closing event, so the
			// decision to dispose is made by internalFrameClosing.
			doDefaultCloseAction();
		}
	}

	/**
	 * Invoke by Refresh Action
	 */
	private class RefreshAction extends AbstractAction {
		public RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().
						getResource("com/jalratro/"
								+ "workbench/resources/buttons/refresh.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().
					getCaption("REFRESH"));
		}

			
		
		/*
		 * (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e){
			// The worker body gathers the options and both entry tables into one conditions map,
			// calls the server, and returns the RecordSet that the hook loads.
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					HashMap<String,Object> conditions=null;
					RecordSet prodClassList=null;
					RecordSet vendeeList=null;
					
					conditions = new HashMap<String,Object>();
					
					// Both radio groups start with a button selected and a group keeps one
					// selected, so PRC_DIFF_SRC and QTY_SRC are set on every refresh.
					if (directSourceButton.isSelected())
						conditions.put("PRC_DIFF_SRC", "DIR");
					else if (discountSourceButton.isSelected())
						conditions.put("PRC_DIFF_SRC", "DISC");
					
					if (stockOnHandButton.isSelected())
						conditions.put("QTY_SRC", "STK");
					else if (marketStockButton.isSelected())
						conditions.put("QTY_SRC", "MKT_STK");
					else if (returnQtyButton.isSelected())
						conditions.put("QTY_SRC", "RTNA");
					else if (minQtyButton.isSelected())
						conditions.put("QTY_SRC", "MIN");
					
					// PROD_CLS_LIST goes into the map only when the table has rows; showStatus
					// enables this action only when both entry tables are non-empty.
					if (prodClsDataSet.rowCount() >0 ) {
	
						prodClassList = new RecordSet();
						// Posting first commits a row still being edited, so its values are
						// included in the saved RecordSet.
						prodClsDataSet.post();
						DataSetHelper.saveToRecordSet(
											prodClsDataSet, prodClassList, 
											true, null);
						prodClassList.post();
						// Every product row needs CUR_UNIT_PRICE; the first row without one aborts
						// the whole refresh with a required-field message naming that column's
						// caption, and no server call is made.
						for (int i=0; i< prodClassList.recordCount(); i++) {
							if (prodClassList.getRecord(i).getField("CUR_UNIT_PRICE").isNull())
								throw new RuntimeException(
										MessageFormat.format(
												DataModel.getDefault().
													getSentence("MSG_FIELD_IS_REQUIRED"), 
													DataModel.getDefault().
														getCaption("SBV_PROD.CUR_UNIT_PRICE")));
						}
						conditions.put("PROD_CLS_LIST", prodClassList);
					}
	
					// Vendee rows are copied the same way, with no per-row check.
					if (vendeeDataSet.rowCount()>0){
						vendeeDataSet.post();
						vendeeList = new RecordSet();
						DataSetHelper.saveToRecordSet(
											vendeeDataSet, vendeeList, true, null);
						vendeeList.post();
						conditions.put("VENDEE_LIST", vendeeList);
					}
					
					// The result holder starts with an empty RecordSet for the server to fill;
					// errMsg carries the server's text when refresh returns false.
					VariantHolder result = new VariantHolder();
					result.value = new RecordSet();
	
					VariantHolder errMsg = new VariantHolder();
	
					// A fresh remote stub is built from the default consumer's session for each
					// call.
					VariableSubsidy subsidy = new RMIProxy(Consumer.getDefaultConsumer().
												getSession()).newStub(VariableSubsidy.class);
	
					// A false return becomes a RuntimeException carrying the server's message, so
					// the run ends without a result.
					if (!subsidy.refresh(conditions, result, errMsg))
						throw new RuntimeException((String) errMsg.value);
	
					return result.value;
				}
			});
	
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// The worker is shared, so its hook, corrector and resumer are cleared here
					// and do not carry over into the next start.
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
	
					RecordSet list = (RecordSet) result;
	
					// Delete all row
					listDataSet.deleteAllRows();
					// Post
					listDataSet.post();
					
					DataSetHelper.loadFromRecordSet(listDataSet, list, true, null);
					
					// Once the list has rows and both entry tables are non-empty, showStatus
					// enables Generate.
					showStatus();
	
				}
			});
			worker.start();
		}
	}
	
	private class GenerateAction extends AbstractAction {
		public GenerateAction() {
			super(DataModel.getDefault().getCaption("GENERATE"),
							null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.
						getResource("com/jalratro/"
								+ "workbench/resources/buttons/pass.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().
					getCaption("GENERATE"));
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			// The worker body validates the subsidy type, sends the current list, and returns a
			// Boolean that decides whether the hook clears the screen.
			worker.setWorker(new WireWorker.Worker() {
			
				public Object work() throws Throwable {
					HashMap<String,Object> conditions = new HashMap<String,Object>();

					// With no subsidy types loaded, or none chosen, the run aborts with a
					// required-field message naming the SBV_TYPE caption.
					if (sbvTypeCombo.getSelectedItem() == null)
						throw new RuntimeException(MessageFormat.format(
								DataModel.getDefault().
									getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("SBV_TYPE")));
					
					// Only the code half of the CodeValue is sent, converted to a string.
					conditions.put("SBV_TYPE", 
							((CodeValue) sbvTypeCombo.getSelectedItem()).code.toString());

					// An empty list returns false rather than throwing, so nothing is sent and the
					// hook leaves every table as it is.
					if (listDataSet.rowCount() <= 0)
						return false;
					
					TransientRecordSet sbvList = new TransientRecordSet();

					DataSetHelper.saveToRecordSet(listDataSet, sbvList, true, null);
					
					VariantHolder errMsg = new VariantHolder();
	
					VariableSubsidy subsidy = new RMIProxy(Consumer.getDefaultConsumer().
											getSession()).newStub(VariableSubsidy.class);
	
					// On failure the message comes from this package's resource bundle under
					// MSG_SBV_GENERATE_FAIL; errMsg is not used here.
					if (!subsidy.generate(conditions, sbvList, errMsg)){
						throw new RuntimeException(VariableSubsidyFrame.resourceBundle.
								getString("MSG_SBV_GENERATE_FAIL"));
					}
	
					return true;
				}

			});
	
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);
	
					// Only a true result clears the list and both entry tables, so the next run
					// starts from empty inputs.
					if (((Boolean) result).booleanValue()) {
						// sbvList Reset
						listDataSet.deleteAllRows();

						listDataSet.post();
						
						prodClsDataSet.deleteAllRows();
						prodClsDataSet.post();
						vendeeDataSet.deleteAllRows();
						vendeeDataSet.post();
						// Status 
						showStatus();
                
					}
				}
			});
			worker.start();

		}
	}
	/*
	 * (non-Javadoc)
	 * @see com.jalratro.workbench.framebase.FunctionFrame#prepareData()
	 */
	protected Object prepareData() throws Exception {
		// Runs inside the worker at first opening; the single result is wrapped in an array, and
		// prepared reads element 0 as a RecordSet.
		Object sbvtype=BusinessTypeHelper.getByUserDocType(null, "SBV");
		return new Object[] {sbvtype};
	}
	
	/**
	 * Recomputes enabling from row counts. New and batch buttons are always enabled, while delete
	 * and clear need rows in their own table. Refresh needs rows in both entry tables, and
	 * Generate also needs list rows.
	 */
	protected void showStatus(){

		if (prodClsDataSet.rowCount() >0){
			prodClsNewButton.setEnabled(true);
			prodClsBatchButton.setEnabled(true);
			prodClsDeleteButton.setEnabled(true);
			prodClsClearButton.setEnabled(true);
		}
		else {
			prodClsNewButton.setEnabled(true);
			prodClsBatchButton.setEnabled(true);
			prodClsDeleteButton.setEnabled(false);
			prodClsClearButton.setEnabled(false);
		}
		if (vendeeDataSet.rowCount()>0){
			vendeeNewButton.setEnabled(true);
			vendeeBatchButton.setEnabled(true);
			vendeeDeleteButton.setEnabled(true);
			vendeeClearButton.setEnabled(true);
		}
		else{
			vendeeNewButton.setEnabled(true);
			vendeeBatchButton.setEnabled(true);
			vendeeDeleteButton.setEnabled(false);
			vendeeClearButton.setEnabled(false);
		}
		// Example: 3 product rows, 2 vendee rows and an empty list enable Refresh but not
		// Generate; after a refresh loads 6 list rows, both are enabled.
		if (vendeeDataSet.rowCount()>0 && prodClsDataSet.rowCount()>0){
			refreshAction.setEnabled(true);
			if (listDataSet.getRowCount() >0 ){
				generateAction.setEnabled(true);
			}
			else {
				generateAction.setEnabled(false);
			}
		}
		else {
			refreshAction.setEnabled(false);
			generateAction.setEnabled(false);
		}
	}

	/**
	 * Deletes every row of the list whose column holds the given value.
	 * 
	 * @param columnName
	 * @param columnValue
	 */
	private void deleteRowsWhere(String columnName, String columnValue) {
		// Nothing to scan when the list is empty.
		if (listDataSet.rowCount() <= 0)
			return;

		DataRow row = new DataRow(listDataSet);

		// Row count is read on every pass, so it shrinks as rows are deleted.
		for (int i = 0; i < listDataSet.getRowCount(); i++) {
			listDataSet.getDataRow(i, row);

			// Compares the column's string value exactly, e.g. "P01" matches "P01" but not "p01".
			if (row.getString(columnName).equals(columnValue)) {
				listDataSet.goToRow(i);
				listDataSet.deleteRow();
				// The row after a deleted row moves into index i, so i is stepped back to test it
				// too. Example: codes A, A, B with value A: row 0 is deleted, i returns to 0, the
				// second A is deleted, then B stays at index 0.
				i--;
			}
		}
	}

	protected void prepared(Object data) {
		// The array comes from prepareData; element 0 holds the subsidy-type RecordSet.
		Object[] array = (Object[]) data;

		DataSetHelper.loadFromRecordSet(sbvTypeDataSet,
				(RecordSet) array[0]);

		// Each row becomes one combo item, in dataset order.
		for (int i = 0; i < sbvTypeDataSet.rowCount(); i++) {
			DataRow row = new DataRow(sbvTypeDataSet);

			sbvTypeDataSet.getDataRow(i, row);

			CodeValue item = new CodeValue();

			// SBV_TYPE becomes the code Generate sends, and DESCRIPTION becomes the value paired
			// with it.
			item.code = row.getString("SBV_TYPE");
			item.value = row.getString("DESCRIPTION");

			sbvTypeCombo.addItem(item);
		}

	}

	// True until the first opening of the frame has loaded its data
	boolean initPending = true;
	/**
	 * Set by checkPrivileges inside the worker and read by the first-open hook.
	 */
	boolean hasPrivilege = false;

	/**
	 * Validates the VARIABLE_SUBSIDY right for the current user with Global.UNKNOWN_ID; the result
	 * is stored rather than thrown, and the message in errMsg is not read.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder errMsg = new VariantHolder();
        hasPrivilege = SysUserPaHelper.validate(null,
                "VARIABLE_SUBSIDY",
                Global.UNKNOWN_ID, errMsg);
	}
	
	/**
	 * Handles opening, closing and closed events: loads data and checks rights once, asks before
	 * discarding generated rows, and disposes the toolbars' windows.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameOpened(InternalFrameEvent e) {
			// Later open events do nothing after the first load has finished.
			if (!initPending) {
				return;
			}
			
			// Attaches the worker to this frame's title, status panel and main components before
			// its first run.
			worker.attachDesktop(getTitle(), 3, statusPanel,
					new Component[] {toolBar, mainSplitPane});

			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// prepareData runs before checkPrivileges, so the subsidy types are fetched
					// even for a user who is then refused.
					Object result = prepareData();

					checkPrivileges();

					return result;
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					worker.setHook(null);
					worker.setCorrector(null);
					worker.setResumer(null);

					// Without the privilege a closing event is fired; the hook then goes on to
					// load the combo and set button states.
					if (!hasPrivilege) {
                    	fireInternalFrameEvent(
                                            InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                    }
                    
					// Cleared before prepared runs, so any later open event skips reloading.
					initPending = false;
					prepared(result);
                    showStatus();
				}
			});
			// If the worker's run ends with a Throwable, the corrector requests closing the frame.
			worker.setCorrector(new WireWorker.Corrector() {
				public void correct(Throwable throwable) {
					fireInternalFrameEvent(
							InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			// The resumer also requests closing, so the frame does not stay open without its data.
			worker.setResumer(new WireWorker.Resumer() {
					
	            public void resume() {
	                fireInternalFrameEvent(
	                    InternalFrameEvent.INTERNAL_FRAME_CLOSING);
	            }
	        });
			
			worker.start();
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent e){
			// The user is asked before closing only when generated rows would be lost. Option 1
			// means "No" and option 2 means "Cancel", so only Cancel, or closing the dialog, keeps
			// the frame open.
			if (listDataSet.rowCount() > 0) {
				// option type 1: yes/no/cancel, message type 3: question
				switch(JOptionPane.showConfirmDialog(
						VariableSubsidyFrame.this, DataModel.getDefault().
							getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
							getTitle(), 1,
							3)) {
					case 1:
						dispose();
						break;
					case 2:
					case -1:
						break;
					// The default branch covers option 0 ("Yes") and any other value, which
					// discards the rows and disposes.
					default:
						dispose();
						break;
				}
			} else {
				// With no generated rows there is nothing to confirm; any running worker is
				// interrupted before the frame is disposed.
				worker.interrupt();
				dispose();
			}
		}
		
		@Override
		public void internalFrameClosed(InternalFrameEvent e) {
			// All three toolbars are checked, since any of them can sit in its own window.
			JToolBar[] toolBars = new JToolBar[] {toolBar, 
					prodClsToolBar,
					vendeeToolBar};

			for (int i = 0; i < toolBars.length; i++) {
				Container container = toolBars[i].getTopLevelAncestor();

				// Any toolbar whose top-level ancestor is a Window, as a floated toolbar's is, has
				// that window disposed so it does not outlive the frame.
				if ((container != null) && (container instanceof Window))
					((Window) container).dispose();
			}
		}
	}

	/**
	 * Clears the generated list when a source option changes.
	 */
	private class SourceButtonActionListener implements ActionListener{

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent arg0) {
			// sbvList Reset
			listDataSet.deleteAllRows();

			// Every source and quantity button shares this listener, so changing any option
			// empties the list, whose rows were computed under the previous options.
			listDataSet.post();						
		}

	}
	
	/**
	 * Invoke by ProdNew Action
	 */
	private class ProdClsNewAction extends AbstractAction {
		ProdClsNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench"
								+ "/resources/buttons/addDetail.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().
										getCaption("NEW_LINE"));

		}

		public void actionPerformed(ActionEvent e) {
			try {
				// Inserts an empty row after the current one; the code column's listeners then
				// fill it in as the user edits.
				prodClsDataSet.insertRow(false);
				showStatus();
			}
			catch (DataSetException ds) {
				// A DataSetException goes to the registered DataExpress exception listeners with
				// this table as context, and is rethrown only when none are registered.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
								new ExceptionEvent(prodClsDataSet,
												prodClsTable, ds));
				} else {
					throw ds;
				}
			}
		}
	}

	/**
	 * Invoke by ProdBatch Action
	 */
	private class ProdBatchAction extends AbstractAction {
		public ProdBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().
					getResource("com/jalratro/workbench" 
							+ "/resources/buttons/batchDetail.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().
										getCaption("NEW_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Uses the table's data set, falling back to prodClsDataSet, and does nothing while
			// that set is closed.
			DataSet dataSetToCheck = prodClsTable.getDataSet();

			if (dataSetToCheck == null) {
				dataSetToCheck = prodClsDataSet;
			}
			if (!dataSetToCheck.isOpen()) {
				return;
			}
			try {
				addProdClsLines();
				showStatus();
			}
			catch (DataSetException ds) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
								new ExceptionEvent(prodClsDataSet, 
												prodClsTable, ds));
				} else {
					throw ds;
				}
			}
		}
	}

	/**
	 * Invoke by Delete Action
	 */
	private class ProdClsDeleteAction extends AbstractAction {
		ProdClsDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().
					getResource("com/jalratro/workbench" 
							+ "/resources/buttons/deleteDetail.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().
										getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			
			// Copies the current product row so its code can be read before the row is deleted.
			DataRow deletingRow=new DataRow(prodClsDataSet);
			prodClsDataSet.getDataRow(deletingRow);
			String prodClsCode=null;
			
			// List rows for this product class are removed first, so the list keeps no rows for a
			// class that is no longer entered; a row with no code removes nothing from the list.
			if (deletingRow!=null && !deletingRow.isNull("PROD_CLS_CODE")){
				prodClsCode=deletingRow.getString("PROD_CLS_CODE");
				deleteRowsWhere("PROD_CLS_CODE", prodClsCode);
			}
			// Deletes the current row and posts so the change is committed before showStatus
			// counts rows.
			prodClsDataSet.deleteRow();
			prodClsDataSet.post();
						
			showStatus();
		}
	}

	private void addProdClsLines() {
		boolean multiSelect = true;
		boolean constrainMiscItem = false;
		
	
		// The dialog allows several classes at once; null means it was cancelled and nothing
		// changes.
		RecordSet selectedBT = ProductClassSelectDialog.select(
										this, null, multiSelect, constrainMiscItem);

		if (selectedBT == null) {
			return;
		}

		// A blank new row with no PROD_CLS_ID is cancelled instead of posted, so no empty line is
		// left behind; any other pending edit is posted before the inserts.
		if (prodClsDataSet.isEditingNewRow()
				&& prodClsDataSet.isNull("PROD_CLS_ID")) {
			prodClsDataSet.cancel();
		} else {
			prodClsDataSet.post();
		}
		for (int i = 0; i < selectedBT.recordCount(); i++) {
			// Set before the code is written, so when the code column's change listener runs for
			// this value it finds a matching record and skips the server lookup.
			currentProdCls = selectedBT.getRecord(i);
			prodClsDataSet.insertRow(false);
			// Each selected class becomes one posted row whose code is taken from the dialog's
			// PROD_CLS_CODE field.
			prodClsDataSet.setString("PROD_CLS_CODE", 
				currentProdCls.getField("PROD_CLS_CODE").getString());
			prodClsDataSet.post();
		}

	}
	
	/**
	 * Invoke by Clear Action
	 */
	private class ProdClsClearAction extends AbstractAction {
		ProdClsClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"),
						null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().
						getResource("com/jalratro/workbench"
								+ "/resources/buttons/clearDetail.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().
										getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Clearing the product classes also empties the list, since every generated row refers
			// to one of them.
			prodClsDataSet.deleteAllRows();
			prodClsDataSet.post();

			listDataSet.deleteAllRows();
			listDataSet.post();
			
			showStatus();
		}
	}

	/**
	 * Invoke by VendeeNew Action
	 */
	private class VendeeNewAction extends AbstractAction {
		VendeeNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench"
								+ "/resources/buttons/addDetail.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().
										getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			try {
				// Same as the product New action, inserting into the vendee table.
				vendeeDataSet.insertRow(false);
				showStatus();
			}
			catch (DataSetException ds) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
								new ExceptionEvent(vendeeDataSet,
												vendeeTable, ds));
				} else {
					throw ds;
				}
			}

		}
	}

	/**
	 * Invoke by VendeeBatch Action
	 */
	private class VendeeBatchAction extends AbstractAction {
		public VendeeBatchAction() {
			super(DataModel.getDefault().
						getCaption("NEW_LINES"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().
					getClassLoader().getResource("com/jalratro/"
								+ "workbench/resources/buttons/batchDetail.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().
										getCaption("NEW_LINES"));
		}

		/**
		 * 
		 * @param e ActionEvent
		 */
		public void actionPerformed(ActionEvent e) {
			// Uses the table's data set, falling back to vendeeDataSet, and does nothing while
			// that set is closed.
			DataSet dataSetToCheck = vendeeTable.getDataSet();

			if (dataSetToCheck == null) {
				dataSetToCheck = vendeeDataSet;
			}

			if (!dataSetToCheck.isOpen()) {
				return;
			}

			try {
				addVendeeLines();
				showStatus();
			}
			catch (DataSetException ds) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(vendeeDataSet,
									vendeeTable, ds));
				} else {
					throw ds;
				}
			}
		}		
	}
	
	/**
	 * Invoke by Delete Action
	 */
	private class VendeeDeleteAction extends AbstractAction {
		VendeeDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().
					getResource("com/jalratro/workbench" 
							+ "/resources/buttons/deleteDetail.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().
										getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			
			DataRow deletingRow=new DataRow(vendeeDataSet);
			// Copies the current vendee row so its number can be read before the row is deleted.
			vendeeDataSet.getDataRow(deletingRow);
			String vendeeNum=null;
			
			// Generated rows for this vendee number are removed first; a row with no number
			// removes nothing from the list.
			if (deletingRow!=null && !deletingRow.isNull("VENDEE_NUM")){
				vendeeNum=deletingRow.getString("VENDEE_NUM");
				deleteRowsWhere("VENDEE_NUM", vendeeNum);
			}
			vendeeDataSet.deleteRow();
			vendeeDataSet.post();
			
			showStatus();
		}
	}

	/**
	 * Invoke by Clear Action
	 */
	private class VendeeClearAction extends AbstractAction {
		VendeeClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"),
							null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().
						getResource("com/jalratro/workbench"
								+ "/resources/buttons/clearDetail.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().
										getCaption("CLEAR_LINES"));
			}

		public void actionPerformed(ActionEvent e) {
			// Clearing the vendees also empties the list, since every generated row refers to one
			// of them.
			vendeeDataSet.deleteAllRows();
			vendeeDataSet.post();

			listDataSet.deleteAllRows();
			listDataSet.post();
			
			showStatus();
		}
	}

	private void addVendeeLines() {

		boolean multiSelect = true;
		String defaultUnitType = "VE";

		// The unit dialog is scoped to the session's OWNER_ID, opens with default unit type "VE",
		// and allows several selections; null means it was cancelled.
		RecordSet selectedUnit = SysOwnerUnitSelectDialog.select(this, 
					(BigDecimal) Consumer.getDefaultConsumer().
						getEnv("OWNER_ID"), defaultUnitType,null, multiSelect,false);

		if (selectedUnit == null) {
			return;
		}

		// A blank new row with no VENDEE_NUM is cancelled rather than posted; any other pending
		// edit is posted before the inserts.
		if (vendeeDataSet.isEditingNewRow()
				&& vendeeDataSet.isNull("VENDEE_NUM")) {
			vendeeDataSet.cancel();
		} else {
			vendeeDataSet.post();
		}

		for (int i = 0; i < selectedUnit.recordCount(); i++) {
			// Set before the number is written, so the vendee number column's listener reuses this
			// record instead of calling the server.
			currentVendee = selectedUnit.getRecord(i);

			vendeeDataSet.insertRow(false);
			// The unit's UNIT_NUM becomes the row's VENDEE_NUM, and each selected unit gets its
			// own posted row.
			vendeeDataSet.setString("VENDEE_NUM", 
				currentVendee.getField("UNIT_NUM").getString());
			vendeeDataSet.post();
		}

	}

	/**
	 * Validates each new product class code: it resolves the class record, writes the id and name
	 * into the row, and sets the original unit price.
	 */
	private class ProdDataSetProdClsCodeColumnChangeListener extends
							ColumnChangeAdapter {
		/**
		 * 
		 * @param prodDataSet DataSet
		 * @param column Column
		 * @param value Variant
		 * @throws Exception Exception
		 */
		public void validate(DataSet prodDataSet, Column column, 
												Variant value)
				throws Exception {
			String unitNum = value.getString();

			// An empty code clears PROD_CLS_ID and PROD_NAME; ORG_UNIT_PRICE and CUR_UNIT_PRICE
			// keep their values.
			if (unitNum.length() == 0) {
				prodDataSet.setAssignedNull("PROD_CLS_ID");
				prodDataSet.setAssignedNull("PROD_NAME");
			} else {
				// The server is asked only when no hand-off record exists or its code differs from
				// the value being set, e.g. after the user types a code by hand.
				if ((currentProdCls == null)
						|| !currentProdCls.getField("PROD_CLS_CODE")
								.getString().equals(unitNum)) {
					VariantHolder prodClsList = new VariantHolder();

					// The helper gets a two-slot array with only slot 0 preset; the record used is
					// record 0 of slot 0 after the call.
					RecordSet[] data = new RecordSet[2];

					data[0] = new TransientRecordSet();
					prodClsList.value = data;

					VariantHolder errMsg = new VariantHolder();

					// A false return abandons validation with the helper's message, so the row
					// gets no id or name.
					if (!ProductClassHelper.get(unitNum, true, 
							VariableSubsidyFrame.this, prodClsList, errMsg))
					  throw new Exception((String) errMsg.value);

					data = (RecordSet[]) prodClsList.value;
					currentProdCls = data[0].getRecord(0);

					// Replaces the entered text with the code exactly as the returned record holds
					// it.
					value.setString(currentProdCls.getField("PROD_CLS_CODE")
									.getString());
				}

				// PROD_CLS_ID is written before applyUnitPrice, which reads it back from the row
				// to pick the price.
				try {
					prodDataSet.setBigDecimal("PROD_CLS_ID", 
						currentProdCls.getField("PROD_CLS_ID").getNumber());
					prodDataSet.setString("PROD_NAME", 
						currentProdCls.getField("PROD_NAME").getString());
					applyUnitPrice(prodDataSet);
				} finally {
					// In a finally block, so the hand-off record is dropped even when the price
					// lookup throws, and the next edit does its own lookup.
					currentProdCls = null;
				}
			}

		}
	}

	/**
	 * Sets ORG_UNIT_PRICE for the row's PROD_CLS_ID, asking the server only when the cached price
	 * is for a different class or nothing is cached yet.
	 */
	private void applyUnitPrice(DataSet prodDataSet) throws RemoteException, Exception {
		boolean performGet = false;

		// Example: two rows both with class 7 in a row; the first fetches from the server, the
		// second reuses currentPrice if its prodClsId equals 7.
		if (currentPrice.prodClsId == null) {
			performGet = true;
		} else if (!currentPrice.prodClsId.equals(
					prodDataSet.getBigDecimal("PROD_CLS_ID"))) {
			performGet = true;
		}

		if (performGet) {
			SalesPrice salesPrice = new RMIProxy(Consumer.getDefaultConsumer().
			getSession()).newStub(SalesPrice.class);
			VariantHolder effDate = new VariantHolder();
			VariantHolder priceFixed = new VariantHolder();
			priceFixed.value = new PriceValue();

			// Queries SalesPrice for the session's OWNER_ID, Global.GLOBAL_ID and price type "SP"
			// for this class; effDate is filled but not used.
			if (salesPrice.get((BigDecimal) Consumer.getDefaultConsumer().
								getEnv("OWNER_ID"), Global.GLOBAL_ID, "SP"	, null, 
						prodDataSet.getBigDecimal("PROD_CLS_ID"),
						priceFixed, effDate)) {
				// Only a true result replaces the cache and sets the price; on false the cache and
				// ORG_UNIT_PRICE stay as they were.
				currentPrice = (PriceValue) priceFixed.value;
				prodDataSet.setBigDecimal("ORG_UNIT_PRICE", 
								currentPrice.unitPrice);
			}
		} else {
			prodDataSet.setBigDecimal("ORG_UNIT_PRICE", 
							currentPrice.unitPrice);
		}

	}

	private class ProdDataSetProdClsCodeColumnCustomEditListener 
								implements ColumnCustomEditListener 
	{
		/**
		 * Opens a single-selection product class dialog for the code cell and returns the chosen
		 * code, or null when the dialog is cancelled.
		 */
		public Variant customEdit(DataSet prodDataSet, Column column){
			boolean multiSelect = false;

			RecordSet selectedUnit = ProductClassSelectDialog.select(
							VariableSubsidyFrame.this, null, 
							multiSelect, false);

			if (selectedUnit != null) {
				// Storing the record lets the change listener accept the returned code without
				// asking the server again.
				currentProdCls = selectedUnit.getRecord(0);

				Variant x = new Variant(16);

				x.setString(currentProdCls.getField("PROD_CLS_CODE")
								.getString());

				return x;
			} else {
				return null;
			}
		}
	}

	private class VendeeDataSetVendeeNumColumnChangeListener extends
																ColumnChangeAdapter {
		/**
		 * 
		 * @param vendeeDataSet DataSet
		 * @param column Column
		 * @param value Variant
		 */
		public void validate(DataSet vendeeDataSet, Column 
				column, Variant value) 
		{			
			// An empty number is turned into a null value, and VENDEE_ID and VENDEE_NAME are
			// cleared.
			if (value.getString().length() == 0) {
				value.setNull(1);
				vendeeDataSet.setAssignedNull("VENDEE_ID");
				vendeeDataSet.setAssignedNull("VENDEE_NAME");
			} else {
				// The server is asked only when no hand-off record exists or its UNIT_NUM differs
				// from the value's text.
				if ((currentVendee == null)
						|| !currentVendee.getField("UNIT_NUM").
											getString().equals(value.toString()))
				{
					Vendee vendee = new RMIProxy(
							Consumer.getDefaultConsumer().getSession()).
									newStub(Vendee.class);
					VariantHolder unitList = new VariantHolder();
					unitList.value = new TransientRecordSet();

					// The lookup key is the entered number together with the session's OWNER_ID.
					Object[] data = {value.getString(), 
							(BigDecimal) Consumer.getDefaultConsumer().
								getEnv("OWNER_ID")};

					VariantHolder errMsg = new VariantHolder();

					// Any failure, including a false return, becomes a DataAwareException tied to
					// this column with the original message.
					try {
						if (!vendee.get(data, unitList, errMsg)) {
							throw new Exception((String) errMsg.value);
						}

						currentVendee = ((RecordSet) unitList.value)
								.getRecord(0);
					} catch (Exception e) {
						throw new 
						DataAwareException(
									1004, 
									e.getMessage(), 
									column, null);
					}
				}
				
				// Id and name come from the record's UNIT_ID and UNIT_NAME fields.
				vendeeDataSet.setBigDecimal("VENDEE_ID", 
						currentVendee.getField("UNIT_ID").getNumber());
				vendeeDataSet.setString("VENDEE_NAME", 
						currentVendee.getField("UNIT_NAME").getString());

				// Cleared after use, so the next edit of any row does its own lookup unless a
				// dialog sets it again.
				currentVendee = null;
			}
		}
	}

	private class VendeeDataSetVendeeNumColumnCustomEditListener 
									implements ColumnCustomEditListener {
		/**
		 * 
		 * @param vendeeDataSet DataSet
		 * @param column Column
		 * @return  Variant
		 */
		public Variant customEdit(DataSet vendeeDataSet, Column column){
			// Single-selection counterpart of addVendeeLines, scoped to the session's OWNER_ID
			// with default unit type "VE".
			String defaultUnitType = "VE";

			boolean multiSelect = false;

			RecordSet selectedUnit = SysOwnerUnitSelectDialog.select(
							VariableSubsidyFrame.this, 
							(BigDecimal) Consumer.getDefaultConsumer().
							getEnv("OWNER_ID"),defaultUnitType, null, multiSelect, true);

			if (selectedUnit != null) {
				// Stored so the change listener accepts the returned number without a server
				// lookup.
				currentVendee = selectedUnit.getRecord(0);

				Variant x = new Variant(16);

				x.setString(currentVendee.getField("UNIT_NUM").getString());

				return x;
			} else {
				return null;
			}
		}
	}
	
	/**
	 * A failure in initialize is only printed; pack still runs, so the frame can exist with part
	 * of its UI built.
	 */
	public VariableSubsidyFrame() {
		try {
			initialize();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		pack();
	}

	/**
	 * Builds and opens the four data sets before any table is created, since each table is bound
	 * to an open set; the UI is then assembled top to bottom.
	 */
	public void initialize() throws Exception {
		listDataSet = new StorageDataSet();
		prodClsDataSet = new StorageDataSet();
		vendeeDataSet = new StorageDataSet();
		sbvTypeDataSet = new StorageDataSet();

		// Each column takes its metadata from a model key such as PROD_CLS.PROD_CLS_ID; this id
		// column is hidden and filled only by the code listener.
		Column column2 = new Column();
		column2.setVisible(0);
		column2.setModel("PROD_CLS.PROD_CLS_ID");
		
		// The code column accepts both typed input and the custom-edit dialog, and both pass
		// through the same change listener.
		Column column1 = new Column();
		column1.setCustomEditable(true);
		column1.addColumnChangeListener(new 
				ProdDataSetProdClsCodeColumnChangeListener());
		column1.addColumnCustomEditListener(new 
				ProdDataSetProdClsCodeColumnCustomEditListener());
		// Header drawn in the active-caption colour, as is CUR_UNIT_PRICE's, the other column the
		// user must fill.
		column1.setHeaderForeground(SystemColor.activeCaption);
		column1.setModel("PROD_CLS.PROD_CLS_CODE");
		
		Column column4 = new Column();
		// Name is read-only; the code listener writes it.
		column4.setEditable(false);
		column4.setModel("PROD_CLS.PROD_NAME");
		
		Column column6 = new Column();
		// Filled by applyUnitPrice from the sales price.
		column6.setModel("SBV_PROD.ORG_UNIT_PRICE");

		Column column7 = new Column();
		column7.setHeaderForeground(SystemColor.activeCaption);
		// Entered by the user; Refresh refuses to run while any row leaves it empty.
		column7.setModel("SBV_PROD.CUR_UNIT_PRICE");
		// The array order is the table's column order: hidden id, code, name, original price,
		// current price.
		prodClsDataSet.setColumns(new Column[] {column2,
				column1,column4,column6,column7 });
		prodClsDataSet.open();

		Column column3 = new Column();
		column3.setVisible(0);
		column3.setModel("VENDEE.VENDEE_ID");
		Column column5 = new Column();
		column5.addColumnChangeListener(new 
				VendeeDataSetVendeeNumColumnChangeListener());
		column5.addColumnCustomEditListener(new
				VendeeDataSetVendeeNumColumnCustomEditListener());
		column5.setCustomEditable(true);
		column5.setModel("VENDEE.VENDEE_NUM");
		Column column8 = new Column();
		column8.setModel("VENDEE.VENDEE_NAME");
		
		// Vendee columns: hidden id, then the number (filled through listeners), then the name.
		vendeeDataSet.setColumns(new Column[] {column3,column5, column8 });
		vendeeDataSet.open();

		// The list mirrors both entry tables' key columns and adds DISC_RATE, SB_QTY and SB_VAL;
		// its rows come only from loadFromRecordSet in the Refresh hook.
		Column column9 = new Column();
		column9.setVisible(0);
		column9.setModel("PROD_CLS.PROD_CLS_ID");
		Column column10 = new Column();
		column10.setModel("PROD_CLS.PROD_CLS_CODE");		
		Column column11 = new Column();
		column11.setModel("PROD_CLS.PROD_NAME");
		Column column12 = new Column();
		column12.setVisible(0);
		column12.setModel("RTQ_QTA.VENDEE_ID");
		Column column13 = new Column();
		column13.setModel("VENDEE.VENDEE_NUM");
		Column column14 = new Column();
		column14.setModel("VENDEE.VENDEE_NAME");
		Column column15 = new Column();
		column15.setModel("SBV_PROD.ORG_UNIT_PRICE");
		Column column16 = new Column();
		column16.setModel("SBV_PROD.CUR_UNIT_PRICE");
		Column column17 = new Column();
		column17.setModel("XPL.DISC_RATE");
		Column column18 = new Column();
		column18.setModel("SBV_PROD.SB_QTY");
		Column column19 = new Column();
		column19.setModel("SBV_PROD.SB_VAL");
					
		listDataSet.setColumns(new Column[] {column9, column10,column11,column12,
				column13,column14,column15,column16,column17,column18,column19 });
		listDataSet.open();
		
		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		// Blanking the text after setAction keeps the action's icon and tooltip but hides its
		// caption on the toolbar.
		closeButton.setText("");
		toolBar.add(closeButton);
		toolBar.addSeparator();

		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText("");
		toolBar.add(refreshButton);
		
		//add generate button
		generateButton = new JButton();
		generateButton.setAction(generateAction);
		generateButton.setText("");
		toolBar.add(generateButton);
		
		mainSplitPane =new JSplitPane();
		optionPanel = new JPanel();
		optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"), 
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		// Grid columns hold, in order: margin, source label, two source buttons, gap, quantity
		// label, four quantity buttons, gap, type label, combo, spacer.
		gridBagLayout2.columnWidths = new int[] {5, 0, 0, 0, 10, 5, 0, 7, 0, 0, 10, 5, 5, 5};
		gridBagLayout2.rowHeights = new int[] {0, 5};
		optionPanel.setLayout(gridBagLayout2);
		
		//source of price difference
		sourceLabel = new JLabel();
		sourceLabel.setText(MessageFormat.format(
				DataModel.getDefault().getLabel("SOURCE_OF"),
				DataModel.getDefault().getCaption("PRICE_DIFFERENCE")));
		optionPanel.add(sourceLabel, new GridBagConstraints(1, 0, 1, 1, 
				0.0, 0.0, GridBagConstraints.WEST, 
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		sourceButtonGroup = new ButtonGroup();
		directSourceButton = new JRadioButton();
		directSourceButton.addActionListener(new SourceButtonActionListener());
		directSourceButton.setText(DataModel.getDefault().getCaption("DIRECTLY"));
		// Preselected so PRC_DIFF_SRC always has a value; stockOnHandButton is preselected for
		// QTY_SRC in the same way.
		directSourceButton.setSelected(true);
		sourceButtonGroup.add(directSourceButton);
		optionPanel.add(directSourceButton, new GridBagConstraints(2, 0, 1, 1, 
				0.0, 0.0, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		discountSourceButton = new JRadioButton();
		discountSourceButton.addActionListener(new SourceButtonActionListener());
		sourceButtonGroup.add(discountSourceButton);
		discountSourceButton.setText(MessageFormat.format(
				DataModel.getDefault().getCaption("DEFAULT_VALUE"),
				DataModel.getDefault().getCaption("PPN_DTL.DISC_RATE")));
		optionPanel.add(discountSourceButton, new GridBagConstraints(3, 0, 1, 1, 
				0.0, 0.0, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		//Quantity of subsidy volume
		quantityLabel = new JLabel();
		quantityLabel.setText(MessageFormat.format(
				DataModel.getDefault().getLabel("SOURCE_OF"),
				DataModel.getDefault().getCaption("QUANTITY")));
		optionPanel.add(quantityLabel, new GridBagConstraints(5, 0, 1, 1, 
				0.0, 0.0, GridBagConstraints.WEST, 
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		stockOnHandButton = new JRadioButton();
		stockOnHandButton.addActionListener(new SourceButtonActionListener());
		stockOnHandButton.setText(DataModel.getDefault().getCaption("WAREH_STK.STK_ON_HAND"));
		stockOnHandButton.setSelected(true);
		optionPanel.add(stockOnHandButton, new GridBagConstraints(6, 0, 1, 1, 
				0.0, 0.0, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		quantityGroup.add(stockOnHandButton);
		marketStockButton = new JRadioButton();
		quantityGroup.add(marketStockButton);
		marketStockButton.addActionListener(new SourceButtonActionListener());
		marketStockButton.setText(DataModel.getDefault().getCaption("WAREH_STK.MKT_STK"));
		optionPanel.add(marketStockButton, new GridBagConstraints(7, 0, 1, 1, 
				0.0, 0.0, GridBagConstraints.CENTER, 
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		returnQtyButton = new JRadioButton();
		returnQtyButton.addActionListener(new SourceButtonActionListener());
		returnQtyButton.setText(DataModel.getDefault().getCaption("RTNA_QTY"));
		optionPanel.add(returnQtyButton, new GridBagConstraints(8, 0, 1, 1, 
				0.0, 0.0, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		quantityGroup.add(returnQtyButton);
		
		minQtyButton = new JRadioButton();
		minQtyButton.addActionListener(new SourceButtonActionListener());
		minQtyButton.setText(DataModel.getDefault().getCaption("BY_MIN"));
		optionPanel.add(minQtyButton, new GridBagConstraints(9, 0, 1, 1, 
				0.0, 0.0, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		quantityGroup.add(minQtyButton);

		//Business Type of subsidy volume
		sbvTypeLabel = new JLabel();
		sbvTypeLabel.setText(DataModel.getDefault().getLabel("SBV_TYPE"));
		optionPanel.add(sbvTypeLabel, new GridBagConstraints(11, 0, 1, 1, 
				0.0, 0.0, GridBagConstraints.WEST, 
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		sbvTypeCombo = new JComboBox();
		// A prototype of ten 'A' characters fixes the combo's width regardless of the descriptions
		// loaded later.
		sbvTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 10));
		optionPanel.add(sbvTypeCombo, new GridBagConstraints(12, 0, 
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		optionSpacerPanel = new JPanel();
		optionSpacerPanel.setLayout(new BorderLayout());
		// The spacer's weightx of 1.0 takes all spare width, so the options stay packed to the
		// left.
		optionPanel.add(optionSpacerPanel, new GridBagConstraints(13, 0, 0, 
				1, 1.0, 0.0, GridBagConstraints.CENTER, 
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		//Entity panel start at here
		entitySplitPane  = new JSplitPane();

		//Product Class Toolbar
		prodClsPanel = new JPanel();
		prodClsPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("PROD_CLS"), 
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		prodClsPanel.setLayout(new BorderLayout());

		prodClsToolBar = new JToolBar(MessageFormat.format(
				DataModel.getDefault().getLabel("TOOL_BAR_OF"),
				DataModel.getDefault().getCaption("PROD_CLS")));
		
		prodClsPanel.add(prodClsToolBar, BorderLayout.NORTH);
		
		prodClsNewButton = new JButton();
		prodClsNewButton.setAction(prodClsNewAction);
		prodClsNewButton.setText("");
		prodClsToolBar.add(prodClsNewButton);

		prodClsBatchButton = new JButton();
		prodClsBatchButton.setAction(prodClsBatchAction);
		prodClsBatchButton.setText("");
		prodClsToolBar.add(prodClsBatchButton);

		prodClsDeleteButton = new JButton();
		prodClsDeleteButton.setAction(prodClsDeleteAction);
		prodClsDeleteButton.setText("");
		prodClsToolBar.add(prodClsDeleteButton);

		prodClsClearButton = new JButton();
		prodClsClearButton.setAction(prodClsClearAction);
		prodClsClearButton.setText("");
		prodClsToolBar.add(prodClsClearButton);
		
		prodClsPanel.add(prodClsToolBar, BorderLayout.NORTH);
		prodClsScrollPane = new TableScrollPane();
		prodClsPanel.add(prodClsScrollPane);

		prodClsTable = new JdbTable();
		prodClsTable.setName("prodClsTable");
		prodClsScrollPane.setViewportView(prodClsTable);
		prodClsTable.setDataSet(prodClsDataSet);
		// Preferred size is measured in row heights: 19 rows wide and 5 rows tall, so it scales
		// with the table font.
		prodClsScrollPane.setPreferredSize(
				new Dimension(prodClsTable.getRowHeight() * 19, 
						prodClsTable.getRowHeight() * 5));
		//Product Class Panel end at here
		
		//Vendee Panel start at here
		vendeePanel = new JPanel();
		vendeePanel.setLayout(new BorderLayout());
		vendeePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("VENDEE"), 
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

		vendeeToolBar =new JToolBar(MessageFormat.format(
				DataModel.getDefault().getLabel("TOOL_BAR_OF"),
				DataModel.getDefault().getCaption("VENDEE")));
		vendeePanel.add(vendeeToolBar,BorderLayout.NORTH);
		
		vendeeNewButton = new JButton();
		vendeeNewButton.setAction(vendeeNewAction);
		vendeeNewButton.setText("");
		vendeeToolBar.add(vendeeNewButton);

		vendeeBatchButton = new JButton();
		vendeeBatchButton.setAction(vendeeBatchAction);
		vendeeBatchButton.setText("");
		vendeeToolBar.add(vendeeBatchButton);

		vendeeDeleteButton = new JButton();
		vendeeDeleteButton.setAction(vendeeDeleteAction);
		vendeeDeleteButton.setText("");
		vendeeToolBar.add(vendeeDeleteButton);

		vendeeClearButton = new JButton();
		vendeeClearButton.setAction(vendeeClearAction);
		vendeeClearButton.setText("");
		vendeeToolBar.add(vendeeClearButton);

		vendeeScrollPane = new TableScrollPane();
		vendeePanel.add(vendeeScrollPane);
		
		vendeeTable = new JdbTable();
		vendeeTable.setName("vendeeTable");
		vendeeScrollPane.setViewportView(vendeeTable);
		vendeeTable.setDataSet(vendeeDataSet);
		// The vendee table is narrower than the product table, 11 row heights wide against 19.
		vendeeScrollPane.setPreferredSize(
				new Dimension(vendeeTable.getRowHeight() * 11, 
						vendeeTable.getRowHeight() * 5));
		//Vendee Panel end at here
		
		entitySplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		entitySplitPane.setResizeWeight(0.0);
		entitySplitPane.setOneTouchExpandable(true);
		entitySplitPane.setLeftComponent(prodClsPanel);
		entitySplitPane.setRightComponent(vendeePanel);
		//Entity panel end at here
		
		listPanel = new JPanel();
		listPanel.setLayout(new BorderLayout());
		listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"), 
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

		listScrollPane = new TableScrollPane();
		listPanel.add(listScrollPane);
		
		listTable = new JdbTable();
		listTable.setName("listTable");
		listScrollPane.setViewportView(listTable);
		// The list is never edited in place; it changes only through the actions.
		listDataSet.setEditable(false);
		listTable.setDataSet(listDataSet);
		listScrollPane.setPreferredSize(
				new Dimension(listTable.getRowHeight() * 30, 
						listTable.getRowHeight() * 10));

		getContentPane().setLayout(new BorderLayout());
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption("GENERATOR_OF"),
				DataModel.getDefault().getCaption("SBV")));
		addInternalFrameListener(new ThisInternalFrameListener());
		// Closing does nothing by itself, so internalFrameClosing alone decides whether to dispose
		// and can keep the frame open.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setResizable(true);
		setMaximizable(true);
		setIconifiable(true);
		setClosable(true);
		getContentPane().add(toolBar, BorderLayout.NORTH);

		contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(optionPanel,BorderLayout.NORTH);
		

		mainSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		// A resize weight of 0.0 gives extra height to the list below, while the entry tables keep
		// their preferred height.
		mainSplitPane.setResizeWeight(0.0);
		mainSplitPane.setOneTouchExpandable(true);
		mainSplitPane.setTopComponent(entitySplitPane);
		mainSplitPane.setBottomComponent(listPanel);
		
		contentPanel.add(mainSplitPane);
		getContentPane().add(contentPanel,BorderLayout.CENTER);

		// Status panel handed to the worker on first opening.
		statusPanel =new JPanel();
		getContentPane().add(statusPanel, BorderLayout.SOUTH);
	}

}
