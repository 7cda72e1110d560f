/*
 * Edits customer marketing activity records in a master-detail frame: a master form with dates,
 * times, flags, status, unit hierarchy and remarks, plus detail grids for customers, customer
 * grades and shops. buildLayout defines every dataset column and widget, prepareData gathers the
 * code lists and prepared loads them into the pick-list datasets, and linkDetailDataSets hands the
 * shop and grade grids to the base frame. Column change listeners on the master clear dependent
 * detail rows and call showRowStatus, which enables tabs and actions from UNLIMITED, CUST_LMT and
 * CMA_STATUS. When the CMA_PROGRESS_CONTROL_ENABLED parameter is on, status moves only through the
 * check and uncheck actions: runStatusChange calls the remote service for each selected row and
 * then mirrors the new status locally.
 */
package com.jalratro.crosslink.customer.document.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.JdbTimePicker;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.config.client.CustomerGradeHelper;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.document.intf.CustomerMarketingActivity;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * <code>CustomerMarketingActivityFrame</code> provides the frame for the
 * CustomerMarketingActivity Object.
 */
public class CustomerMarketingActivityFrame extends MasterDetailFrame {

/**
 * Localized messages from the Res bundle in this class's package; showRowStatus reads MSG_CHECKED
 * and MSG_UNCHECKED from it for the footer status text.
 */
private static ResourceBundle messages = ResourceBundle.getBundle(CustomerMarketingActivityFrame.class.
		getPackage().getName() + ".Res");
private JLabel cmaNumLabel;
private JdbTextField cmaNumField;
private JLabel nameLabel;
private JdbTextField nameField;
private JLabel fromDateLabel;
private JdbDatePicker fromDatePicker;
private JLabel toDateLabel;
private JdbDatePicker toDatePicker;
private JLabel fromTimeLabel;
private JdbTimePicker fromTimePicker;
private JLabel toTimeLabel;
private JdbTimePicker toTimePicker;
private JLabel unlimitedLabel;
private JdbComboBox unlimitedCombo;
private JLabel statusLabel;
private JLabel unitHierLabel;
private JdbComboBox statusCombo;
private JdbComboBox unitHierCombo;
private JPanel footerEastPanel;
private JLabel oprLabel;
private JdbLabel oprNumLabel;
private JdbLabel oprNameLabel;
private JLabel updTimeLabel;
private JdbLabel updTimeValue;
private JPanel shopPanel;
private JPanel footerWestPanel;
private JLabel checkStatusLabel;
private JToolBar shopToolBar;
private JButton shopNewButton;
private JButton shopBatchButton;
private JdbTable shopTable;
private JButton shopDeleteButton;
private JButton shopClearButton;
private TableScrollPane shopScroll;
private JPanel shopBottomPanel;
private JPanel shopButtonRow;
private JPanel shopCountPanel;
private JLabel shopCountTitle;
private JLabel shopRowCount;
private JMenuItem checkMenuItem;
private JMenuItem uncheckMenuItem;
private JPanel remarksPanel;
private JScrollPane remarksScroll;
private JdbTextArea remarksArea;
/**
 * Pick-list source for UNLIMITED_DESC, holding CODE and DESCRIPTION rows from the BOOLEAN system
 * code list loaded in prepared.
 */
private StorageDataSet booleanDataSet;
/**
 * Pick-list source for CMA_STATUS_DESC, filled from the CMA_STATUS system codes in prepared.
 */
private StorageDataSet statusDataSet;
/**
 * Pick-list source for UNIT_HIER_NAME; prepared adds a blank row with a null id at its top so the
 * hierarchy can be left unset.
 */
private StorageDataSet unitHierDataSet;
/**
 * Shop detail rows keyed by SHOP_ID; only reachable while UNLIMITED is set and reads as false,
 * since showRowStatus disables the shop tab otherwise.
 */
private StorageDataSet shopDataSet;
/**
 * Raw value of the CMA_PROGRESS_CONTROL_ENABLED parameter, set in prepared and defaulted to "F"
 * when null or empty; every check of the workflow reads it through BoolStr.getBoolean.
 */
private String progressControlFlag;

	/**
	 * Run status change process of this object.
	 * @param action Action to change status.
	 */
	private void runStatusChange(final Action action) {
		// Selection and cursor are captured before the worker starts, because the work and the
		// hook both move the master cursor over every selected row and must return it to this row
		// afterwards.
		final int[] selectedRows = CustomerMarketingActivityFrame.this.listTable.getSelectedRows();
		final long currentRow = CustomerMarketingActivityFrame.this.masterDataSet.getInternalRow();
		// Only a multi-row selection gets an array; it stores internal row ids, which stay tied to
		// the record rather than to a view position, so the hook can revisit the same records. A
		// single selection leaves it null and both work and hook act on the current row only.
		final long[] selectedRowAry = selectedRows.length > 1 ? new long[selectedRows.length] : null;

		CustomerMarketingActivityFrame.this.worker.setWorker(new WireWorker.Worker() {
			@Override
			public Object work() throws Throwable {
				// The remote method name comes from the action's class; any other action leaves it
				// empty and getMethod then throws NoSuchMethodException inside the worker.
				String methodName = "";

				if (action instanceof CheckAction)
				{
					methodName = "check";
				}
				else if (action instanceof UncheckAction)
				{
					methodName = "uncheck";
				}
				// Looks up check or uncheck on the CustomerMarketingActivity interface with the
				// signature (Object key, VariantHolder message) and invokes it on an RMI stub
				// bound to the default consumer's session.
				Method method = CustomerMarketingActivity.class.getMethod(
					methodName, new Class[] { Object.class,VariantHolder.class });
				// One holder serves every call; when a call returns false its value carries the
				// server's message, which becomes the RemoteException text.
				final VariantHolder messageHolder = new VariantHolder();
				CustomerMarketingActivity stub = new RMIProxy(Consumer.getDefaultConsumer().
						getSession()).newStub(CustomerMarketingActivity.class);

				if (selectedRowAry != null) {
					// Since row is selected, there must be records, so we do not
					// need to check the dataset status !

					final boolean wasLoading = CustomerMarketingActivityFrame.this.masterLoading;
					// Flags masterLoading and mutes dataset events while the loop steps the cursor
					// across rows; the finally block restores the original row, the flag and the
					// events even if a call throws.
					CustomerMarketingActivityFrame.this.masterLoading = true;
					CustomerMarketingActivityFrame.this.masterDataSet.enableDataSetEvents(false);
					try {

						for (int i = 0; i < selectedRowAry.length; i++) {
							// Moving to each selected view row makes buildKey read that row's key.
							// The loop stops at the first false result, so with rows 2, 5 and 7
							// selected and row 5 refused, row 2 is already changed on the server
							// and row 7 is never sent.
							CustomerMarketingActivityFrame.this.masterDataSet.goToRow(selectedRows[i]);
							selectedRowAry[i] = CustomerMarketingActivityFrame.this.masterDataSet.getInternalRow();
							if (!((Boolean) method.invoke(stub, new Object[] {buildKey(), messageHolder}))
		                            .booleanValue()) {
		                             throw new RemoteException((String)messageHolder.value);
								}
						}
						return null;
					} finally {

						CustomerMarketingActivityFrame.this.masterDataSet.goToInternalRow(currentRow);
						CustomerMarketingActivityFrame.this.masterLoading = wasLoading;
						CustomerMarketingActivityFrame.this.masterDataSet.enableDataSetEvents(true);
					}
				}
				// Single-row path: one call for the current master row's key.
				if (!((Boolean) method.invoke(stub, new Object[] {buildKey(), messageHolder}))
                        .booleanValue()) {
                    throw new RemoteException((String)messageHolder.value);
				}

				return null;
			}
		});
		CustomerMarketingActivityFrame.this.worker.setHook(new WireWorker.Hook() {
			@Override
			public void hook(Object result) {
				// The hook removes itself so a later run of the shared worker does not reuse it.
				CustomerMarketingActivityFrame.this.worker.setHook(null);
				if (selectedRowAry != null) {
					final boolean wasLoading = CustomerMarketingActivityFrame.this.masterLoading;
					CustomerMarketingActivityFrame.this.masterLoading = true;
					CustomerMarketingActivityFrame.this.masterDataSet.enableDataSetEvents(false);
					try {
						for (int i = 0; i < selectedRowAry.length; i++) {
							// Revisits each record by the internal id saved during the work, with
							// events muted as before.
							CustomerMarketingActivityFrame.this.masterDataSet.goToInternalRow(selectedRowAry[i]);
							if (action instanceof CheckAction) {
								CustomerMarketingActivityFrame.this.masterDataSet.setString("CMA_STATUS",
									"A");
							} else if (action instanceof UncheckAction) {
								CustomerMarketingActivityFrame.this.masterDataSet.setString("CMA_STATUS",
									"I");
							}
							CustomerMarketingActivityFrame.this.masterDataSet.post();
							CustomerMarketingActivityFrame.this.masterDataSet.mergeChanges(false);
							// Clears the modified flag so the local status write is not taken for
							// an unsaved user edit.
							CustomerMarketingActivityFrame.this.setModified(false);
						}
					} finally {
						CustomerMarketingActivityFrame.this.masterDataSet.goToInternalRow(currentRow);
						CustomerMarketingActivityFrame.this.masterLoading = wasLoading;
						CustomerMarketingActivityFrame.this.masterDataSet.enableDataSetEvents(true);
					}
				} else {
					if (action instanceof CheckAction) {
						CustomerMarketingActivityFrame.this.masterDataSet.setString("CMA_STATUS", "A");
					} else if (action instanceof UncheckAction) {
						CustomerMarketingActivityFrame.this.masterDataSet.setString("CMA_STATUS", "I");
					}
					CustomerMarketingActivityFrame.this.masterDataSet.post();
					CustomerMarketingActivityFrame.this.masterDataSet.mergeChanges(false);
					CustomerMarketingActivityFrame.this.setModified(false);
				}
				// Refreshes the frame status after the change, including showStatus's own
				// disabling of check and uncheck on an empty master.
				showStatus();
			}
		});
		CustomerMarketingActivityFrame.this.worker.start();
	}

	/**
	 * Opens a multi-select unit picker and appends one shop row per chosen unit. With a
	 * UNIT_HIER_ID on the master, the hierarchy dialog is opened for that hierarchy with the type
	 * lists {"VE","SH"} and {"SH"}; otherwise the owner-wide dialog lists SH units for the
	 * OWNER_ID environment value.
	 */
	protected void shopBatch() {
		String pickParam="";
		RecordSet shopRset;
		String unitHierId = this.masterDataSet.getString("UNIT_HIER_ID");
		if (unitHierId.length() != 0) {
			shopRset = SysHierarchyUnitSelectDialog.select(this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
				unitHierId, new String[] {"VE", "SH"}, new String[] {"SH"}, true);
		} else {
			shopRset = SysOwnerUnitSelectDialog.select(this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
				"SH",null, true, true);
		}

		if (shopRset != null) {
			// A new row that was opened but never given a SHOP_ID is cancelled so no blank shop
			// line is left behind; any other pending edit is posted first so each insertRow starts
			// from a posted state.
			if (this.shopDataSet.isEditingNewRow() && this.shopDataSet.isNull("SHOP_ID")) {
				this.shopDataSet.cancel();
			} else {
				this.shopDataSet.post();
			}
			for (int i = 0; i < shopRset.recordCount(); i++) {
				// shopRecord is set before SHOP_NUM so the SHOP_NUM validator finds a matching
				// cached record, skips its server lookup and fills SHOP_ID and SHOP_NAME from it;
				// the validator clears the cache afterwards.
				this.shopRecord = shopRset.getRecord(i);
				this.shopDataSet.insertRow(false);
				this.shopDataSet.setString("SHOP_NUM", this.shopRecord.getField("UNIT_NUM").getString());
				this.shopDataSet.post();
			}
		}
	}

	/**
	 * Toolbar action for shopBatch. Its icon is only loaded outside design time; a
	 * DataSetException is dispatched to the registered DataSetException listeners with the shop
	 * grid as the source, or rethrown when none are registered.
	 */
	protected class ShopBatchAction extends AbstractAction {

		/**
		 * The constructor.
		 */
		public ShopBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);
			if (!Beans.isDesignTime()) {
		      this.putValue(SMALL_ICON, new ImageIcon(getClass()
		 			  .getClassLoader()
					  .getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
			}
		    this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
		}
		public void actionPerformed(ActionEvent e) {
			// Does nothing while the shop dataset is closed.
			if(!shopTable.getDataSet().isOpen())return;

			try {
				shopBatch();
			} catch (DataSetException ex) {
				if(DataSetException.getExceptionListeners()!=null)
				DataSetException.getExceptionListeners().dispatch(
						new ExceptionEvent(shopDataSet,shopTable,ex));
				else throw ex;
			}
		}
	}
	/**
	 * The constructor.
	 */
	public CustomerMarketingActivityFrame() {
		// Builds the widgets inside the frame's bounds, then packs to preferred sizes; a layout
		// failure is only printed. The edit listener supplies defaults to each newly inserted
		// master row.
		this.setBounds(0,0,800,600);
		try {
			buildLayout();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.pack();
		this.masterDataSet.addEditListener(new MasterDataSetEditListener());
	}

	/**
	 * Lookup datasets are created first because the pick-list descriptors below refer to them. The
	 * method then defines master, customer, shop and grade columns, lays out the master grid and
	 * footer, and adds the grade, shop and remarks tabs to the detail pane.
	 */
	private void buildLayout() throws Exception {

	    this.booleanDataSet = new StorageDataSet();
	    this.statusDataSet = new StorageDataSet();
	    this.custLmtDataSet = new StorageDataSet();
	    this.custGrdCodeDataSet = new StorageDataSet();
	    this.unitHierDataSet = new StorageDataSet();
	    
		// Each Column takes its metadata from setModel with a TABLE.COLUMN name; the order given
		// to setColumns below fixes the master dataset's column layout.
		Column retailerIdColumn = new Column();
		retailerIdColumn.setVisible(0);
		retailerIdColumn.setModel("CMA.RETAILER_ID");

		Column cmaNumColumn = new Column();
		cmaNumColumn.setModel("CMA.CMA_NUM");

		Column cmaNameColumn = new Column();
		cmaNameColumn.setModel("CMA.CMA_NAME");

		Column fromDateColumn = new Column();
		fromDateColumn.setModel("CMA.FROM_DATE");

		Column toDateColumn = new Column();
		toDateColumn.setModel("CMA.TO_DATE");

		Column fromTimeColumn = new Column();
		fromTimeColumn.setModel("CMA.FROM_TIME");

		Column toTimeColumn = new Column();
		toTimeColumn.setModel("CMA.TO_TIME");

		Column unitHierIdColumn = new Column();
		// Changing UNIT_HIER_ID fires a listener that deletes all shop rows and refreshes tab
		// state.
		unitHierIdColumn.addColumnChangeListener(new MasterDataSetUnitHierIdColumnChangeListener());
		unitHierIdColumn.setVisible(0);
		unitHierIdColumn.setModel("CMA.UNIT_HIER_ID");


		Column unitHierIdDescColumn = new Column();
		// Choosing a UNIT_HIER_NAME from unitHierDataSet copies its UNIT_HIER_ID into the master
		// row, which in turn fires the UNIT_HIER_ID listener.
		unitHierIdDescColumn.setPickList(new PickListDescriptor(this.unitHierDataSet,
	          new String[] {"UNIT_HIER_ID"}, new String[] {"UNIT_HIER_NAME"}, new String[] {
	         	"UNIT_HIER_ID"}, "UNIT_HIER_NAME", true));
		unitHierIdDescColumn.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");

		Column unlimitedColumn = new Column();
		// Changing UNLIMITED may delete all shop rows and refreshes the shop tab's enabled state.
		unlimitedColumn.addColumnChangeListener(new MasterDataSetUnlimitedColumnChangeListener());
		unlimitedColumn.setVisible(0);
		unlimitedColumn.setModel("CMA.UNLIMITED");

		Column unlimitedDescColumn = new Column();
		// Choosing a DESCRIPTION from booleanDataSet copies its CODE into UNLIMITED.
		unlimitedDescColumn.setPickList(new PickListDescriptor(this.booleanDataSet,
            new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
           	"UNLIMITED"}, "DESCRIPTION", true));
		unlimitedDescColumn.setModel("SYS_CODE_DESC.UNLIMITED_DESC");
		
		Column custLmtColumn = new Column();
		// Any CUST_LMT change deletes all grade and customer rows, then re-enables the tab that
		// matches the new limit.
		custLmtColumn.addColumnChangeListener(new MasterDataSetCustomerLimitColumnChangeListener());
		custLmtColumn.setVisible(0);
		custLmtColumn.setModel("CMA.CUST_LMT");

		Column custLmtDescColumn = new Column();
		// Choosing a DESCRIPTION from the customer-limit codes copies its CODE into CUST_LMT.
		custLmtDescColumn.setPickList(new PickListDescriptor(this.custLmtDataSet,
            new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
           	"CUST_LMT"}, "DESCRIPTION", true));
		custLmtDescColumn.setModel("SYS_CODE_DESC.CUST_LMT_DESC");
		
		Column cmaStatusColumn = new Column();
		cmaStatusColumn.setVisible(0);
		cmaStatusColumn.setModel("CMA.CMA_STATUS");

		Column cmaStatusDescColumn = new Column();
		// Choosing a status DESCRIPTION copies its CODE into CMA_STATUS; under progress control
		// showRowStatus disables this combo so status only changes through check and uncheck.
		cmaStatusDescColumn.setPickList(new PickListDescriptor(this.statusDataSet,
            new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {
           	"CMA_STATUS"}, "DESCRIPTION", true));
		cmaStatusDescColumn.setModel("SYS_CODE_DESC.CMA_STATUS_DESC");

		Column oprIdColumn = new Column();
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("CMA.OPR_ID");

		Column oprNumColumn = new Column();
		oprNumColumn.setVisible(0);
		oprNumColumn.setModel("OPR.OPR_NUM");

		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");

		Column updTimeColumn = new Column();
		updTimeColumn.setModel("CMA.UPD_TIME");

		Column chkrIdColumn = new Column();
		chkrIdColumn.setVisible(0);
		chkrIdColumn.setModel("CMA.CHKR_ID");

		Column chkrNumColumn = new Column();
		chkrNumColumn.setModel("CHKR.CHKR_NUM");

		Column chkrNameColumn = new Column();
		chkrNameColumn.setModel("CHKR.CHKR_NAME");

		Column chkTimeColumn = new Column();
		chkTimeColumn.setModel("CMA.CHK_TIME");

		Column remarksColumn = new Column();
		remarksColumn.setModel("CMA.REMARKS");

		masterDataSet.setColumns(new Column[]{
			retailerIdColumn,
			cmaNumColumn,
			cmaNameColumn,
			fromDateColumn,
			toDateColumn,
			fromTimeColumn,
			toTimeColumn,
			unitHierIdColumn,
			unitHierIdDescColumn,
			unlimitedColumn,
			unlimitedDescColumn,
			custLmtColumn,
			custLmtDescColumn,
			cmaStatusColumn,
			cmaStatusDescColumn,
			oprIdColumn,
			oprNumColumn,
			oprNameColumn,
			updTimeColumn,
			chkrIdColumn,
			chkrNumColumn,
			chkrNameColumn,
			chkTimeColumn,
			remarksColumn
		});

		// Customer detail columns; the key and owner columns are filled by the CUST_NUM validator
		// rather than typed.
		Column custRetailerIdColumn = new Column();
		custRetailerIdColumn.setVisible(0);
		custRetailerIdColumn.setModel("CMA_CUST.RETAILER_ID");

		Column custCmaNumColumn = new Column();
		custCmaNumColumn.setVisible(0);
		custCmaNumColumn.setModel("CMA_CUST.CMA_NUM");

		Column custCuIdColumn = new Column();
		custCuIdColumn.setVisible(0);
		custCuIdColumn.setModel("CMA_CUST.CUST_ID");

		Column custCuOwnerIdColumn = new Column();
		custCuOwnerIdColumn.setVisible(0);
		custCuOwnerIdColumn.setModel("CMA_CUST.CUST_OWNER_ID");

		Column custCuNumColumn = new Column();
		// CUST_NUM is custom-editable: the cell's button opens CustomerSelectDialog, and the
		// validator resolves a typed or picked number to CUST_ID, CUST_OWNER_ID and CUST_NAME.
		// CUST_NAME is read-only because it always comes from the looked-up record.
		custCuNumColumn.setCustomEditable(true);
		custCuNumColumn.addColumnChangeListener(new CustDataSetCustNumColumnChangeListener());
		custCuNumColumn.addColumnCustomEditListener(new CustDataSetCustNumColumnCustomEditListener());
		custCuNumColumn.setModel("CUST.CUST_NUM");

		Column custCuNameColumn = new Column();
		custCuNameColumn.setEditable(false);
		custCuNameColumn.setModel("CUST.CUST_NAME");

		detailDataSet.setColumns(new Column[]{
			custRetailerIdColumn,
			custCmaNumColumn,
			custCuIdColumn,
			custCuOwnerIdColumn,
			custCuNumColumn,
			custCuNameColumn
		});
		detailDataSet.open();

		// The shop dataset is built here rather than taken from the base frame; linkDetailDataSets
		// registers it so the base frame's detail handling covers it.
		this.shopDataSet = new StorageDataSet();

		Column shopRetailerIdColumn = new Column();
		shopRetailerIdColumn.setVisible(0);
		shopRetailerIdColumn.setModel("CMA_SHOP.RETAILER_ID");

		Column shopCmaNumColumn = new Column();
		shopCmaNumColumn.setVisible(0);
		shopCmaNumColumn.setModel("CMA_SHOP.CMA_NUM");

		Column shopIdColumn = new Column();
		shopIdColumn.setVisible(0);
		shopIdColumn.setModel("SHOP.SHOP_ID");

		Column shopNumColumn = new Column();
		// SHOP_NUM has the same picker and lookup pairing as CUST_NUM, and SHOP_NAME is read-only
		// for the same reason.
		shopNumColumn.setCustomEditable(true);
		shopNumColumn.addColumnCustomEditListener(new ShopDataSetShopNumColumnCustomEditListener());
		shopNumColumn.addColumnChangeListener(new ShopDataSetShopNumColumnChangeListener());
		shopNumColumn.setModel("SHOP.SHOP_NUM");

		Column shopNameColumn = new Column();
		shopNameColumn.setEditable(false);
		shopNameColumn.setModel("SHOP.SHOP_NAME");

		shopDataSet.setColumns(new Column[]{
			shopRetailerIdColumn,
			shopCmaNumColumn,
			shopIdColumn,
			shopNumColumn,
			shopNameColumn
		});
		shopDataSet.open();

		// Grade detail dataset; each row holds one CUST_GRD chosen through the grade-name pick
		// list.
		this.custGrdDataSet = new StorageDataSet();

		Column custGrdRetailerIdColumn = new Column();
		custGrdRetailerIdColumn.setVisible(0);
		custGrdRetailerIdColumn.setModel("CMA_CGD.RETAILER_ID");

		Column custGrdCmaNumColumn = new Column();
		custGrdCmaNumColumn.setVisible(0);
		custGrdCmaNumColumn.setModel("CMA_CGD.CMA_NUM");

		Column custGrdIdColumn = new Column();
		custGrdIdColumn.setVisible(0);
		custGrdIdColumn.setModel("CMA_CGD.CUST_GRD");

		Column custGrdNameColumn = new Column();
		// Choosing a CUST_GRD_NAME from custGrdCodeDataSet copies its CUST_GRD into the row.
		custGrdNameColumn.setPickList(new PickListDescriptor(this.custGrdCodeDataSet,
            new String[] {"CUST_GRD"}, new String[] {"CUST_GRD_NAME"}, new String[] {
           	"CUST_GRD"}, "CUST_GRD_NAME", true));
		custGrdNameColumn.setModel("CUST_GRD.CUST_GRD_NAME");

		this.custGrdDataSet.setColumns(new Column[]{
			custGrdRetailerIdColumn,
			custGrdCmaNumColumn,
			custGrdIdColumn,
			custGrdNameColumn
		});
		this.custGrdDataSet.open();
		
		this.setTitle(DataModel.getDefault().getCaption("CMA"));
		// Panes are sized in multiples of the table row height so they follow the font: twelve by
		// ten rows for the list, twenty by ten for the details.
		listTablePane.setPreferredSize(new Dimension(
			this.listTable.getRowHeight() * 12,
			this.listTable.getRowHeight() * 10
		));
		this.detailTablePane.setPreferredSize(new Dimension(
			this.detailTable.getRowHeight() * 20,
			this.detailTable.getRowHeight() * 10
		));

		GridBagLayout masterPanelLayout = new GridBagLayout();
		// Columns 0, 3, 6 and 9 and odd rows are 5-pixel spacers; labels sit in columns 1, 4 and 7
		// and fields in 2, 5 and 8, on rows 0, 2, 4, 6 and 8.
		masterPanelLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		masterPanelLayout.rowHeights = new int[]{0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
		this.masterPanel.setLayout(masterPanelLayout);
		this.cmaNumLabel = new JLabel();
		this.masterPanel.add(cmaNumLabel,
			new GridBagConstraints(
				1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.VERTICAL,
				new Insets(0, 0, 0, 0),
				0, 0
			)
		);
		this.cmaNumLabel.setText(DataModel.getDefault().getLabel("CMA.CMA_NUM"));
		this.cmaNumField = new JdbTextField();
		// The number is shown but never typed in this form.
		this.cmaNumField.setEditable(false);
		this.cmaNumField.setDataSet(this.masterDataSet);
		this.cmaNumField.setColumnName("CMA_NUM");
		this.masterPanel.add(this.cmaNumField,
			new GridBagConstraints(
				2, 0, 1, 1, 1, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0),
				0, 0
			)
		);
		this.nameLabel = new JLabel();
		// The activeCaption colour marks the name, date, unlimited, customer-limit and status
		// labels; all but status are enforced in validateMaster, which fills a blank status
		// itself.
		this.nameLabel.setForeground(SystemColor.activeCaption);
		this.masterPanel.add(this.nameLabel,
			new GridBagConstraints(
				4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0, 0
			)
		);
		this.nameLabel.setText(DataModel.getDefault().getLabel("CMA.CMA_NAME"));
		this.nameField = new JdbTextField();
		this.nameField.setDataSet(this.masterDataSet);
		this.nameField.setColumnName("CMA_NAME");
		// The name field spans four grid columns, 5 to 8, to use the whole row.
		this.masterPanel.add(this.nameField,
			new GridBagConstraints(
				5, 0, 4, 1, 1, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0),
				0, 0
			)
		);
		this.fromDateLabel = new JLabel();
		this.fromDateLabel.setForeground(SystemColor.activeCaption);
		this.fromDateLabel.setText(DataModel.getDefault().getLabel("CMA.FROM_DATE"));
		this.masterPanel.add(this.fromDateLabel,
			new GridBagConstraints(
				1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0, 0
			)
		);
		this.fromDatePicker = new JdbDatePicker();
		this.fromDatePicker.setDataSet(this.masterDataSet);
		this.fromDatePicker.setColumnName("FROM_DATE");
		this.masterPanel.add(this.fromDatePicker,
			new GridBagConstraints(
				2, 2, 1, 1, 1, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0),
				0, 0
			)
		);
		this.toDateLabel = new JLabel();
		this.toDateLabel.setForeground(SystemColor.activeCaption);
		this.toDateLabel.setText(DataModel.getDefault().getLabel("CMA.TO_DATE"));
		this.masterPanel.add(this.toDateLabel,
			new GridBagConstraints(
				4, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0, 0
			)
		);
		this.toDatePicker = new JdbDatePicker();
		this.toDatePicker.setDataSet(this.masterDataSet);
		this.toDatePicker.setColumnName("TO_DATE");
		this.masterPanel.add(this.toDatePicker,
			new GridBagConstraints(
				5, 2, 1, 1, 1, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0),
				0, 0
			)
		);
		this.fromTimeLabel = new JLabel();
		this.fromTimeLabel.setText(DataModel.getDefault().getLabel("CMA.FROM_TIME"));
		this.masterPanel.add(this.fromTimeLabel,
			new GridBagConstraints(
				1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0, 0
			)
		);
		this.fromTimePicker = new JdbTimePicker();
		this.fromTimePicker.setDataSet(this.masterDataSet);
		this.fromTimePicker.setColumnName("FROM_TIME");
		this.masterPanel.add(this.fromTimePicker,
			new GridBagConstraints(
				2, 4, 1, 1, 1, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0),
				0, 0
			)
		);
		this.toTimeLabel = new JLabel();
		this.toTimeLabel.setText(DataModel.getDefault().getLabel("CMA.TO_TIME"));
		this.masterPanel.add(this.toTimeLabel,
			new GridBagConstraints(
				4, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0, 0
			)
		);
		this.toTimePicker = new JdbTimePicker();
		this.toTimePicker.setDataSet(this.masterDataSet);
		this.toTimePicker.setColumnName("TO_TIME");
		this.masterPanel.add(this.toTimePicker,
			new GridBagConstraints(
				5, 4, 1, 1, 1, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0),
				0, 0
			)
		);
		
		// The west footer holds the checked/unchecked text that showRowStatus sets under progress
		// control and clears otherwise.
		this.footerWestPanel = new JPanel();
		this.formFooterPanel.add(this.footerWestPanel, BorderLayout.WEST);
		this.checkStatusLabel = new JLabel();
		this.footerWestPanel.add(this.checkStatusLabel);

		this.footerEastPanel = new JPanel();
		GridBagLayout footerEastPanelLayout = new GridBagLayout();
		// Footer grid with 5-pixel spacers around the operator number and name and the update
		// time.
		footerEastPanelLayout.rowHeights = new int[]{5, 0, 5};
		footerEastPanelLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 5, 0, 0, 5};
		this.footerEastPanel.setLayout(footerEastPanelLayout);
		this.formFooterPanel.add(footerEastPanel, BorderLayout.EAST);
		this.oprLabel = new JLabel();
		this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		this.footerEastPanel.add(this.oprLabel,
			new GridBagConstraints(
				1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0, 0
			)
		);
		this.oprNumLabel = new JdbLabel();
		this.oprNumLabel.setDataSet(this.masterDataSet);
		this.oprNumLabel.setColumnName("OPR_NUM");
		this.footerEastPanel.add(this.oprNumLabel,
			new GridBagConstraints(
				2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0, 0
			)
		);
		this.oprNameLabel = new JdbLabel();
		this.oprNameLabel.setDataSet(this.masterDataSet);
		this.oprNameLabel.setColumnName("OPR_NAME");
		this.footerEastPanel.add(this.oprNameLabel,
			new GridBagConstraints(
				4, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0, 0
			)
		);
		this.updTimeLabel = new JLabel();
		this.updTimeLabel.setText(DataModel.getDefault().getLabel("CMA.UPD_TIME"));
		this.footerEastPanel.add(this.updTimeLabel,
			new GridBagConstraints(
				6, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0, 0
			)
		);
		this.updTimeValue = new JdbLabel();
		this.updTimeValue.setDataSet(this.masterDataSet);
		this.updTimeValue.setColumnName("UPD_TIME");
		this.footerEastPanel.add(this.updTimeValue,
			new GridBagConstraints(
				7, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0, 0
			)
		);

		// Moves the base customer panel to the end of the tab list under the CUST caption, so the
		// tabs read customers, grades, shops and remarks after any tabs already present.
		this.detailPane.removeTabAt(this.detailPane.indexOfComponent(this.detailPanel));
		this.detailPane.addTab(DataModel.getDefault().getCaption("CUST"), null, this.detailPanel, null);
		this.custGrdPanel = new JPanel();
		this.custGrdPanel.setLayout(new BorderLayout());
		this.detailPane.addTab(DataModel.getDefault().getCaption("CMA_CGD.CUST_GRD"), null, this.custGrdPanel, null);
		this.custGrdToolBar = new JToolBar(MessageFormat.format(DataModel
								.getDefault().getCaption("TOOL_BAR_OF"),
								DataModel.getDefault().getCaption("CMA_CGD.CUST_GRD")));
		this.custGrdPanel.add(this.custGrdToolBar, BorderLayout.NORTH);
		this.custGrdNewButton = new JButton();
		this.custGrdNewButton.setAction(this.custGrdNewAction);
		// setAction gives each button its caption, icon and tooltip; clearing the text afterwards
		// leaves icon-only toolbar buttons.
		this.custGrdNewButton.setText("");
		this.custGrdToolBar.add(this.custGrdNewButton);

		this.custGrdDeleteButton = new JButton();
		this.custGrdDeleteButton.setAction(this.custGrdDeleteAction);
		this.custGrdDeleteButton.setText("");
		this.custGrdToolBar.add(this.custGrdDeleteButton);

		this.custGrdClearButton = new JButton();
		this.custGrdClearButton.setAction(this.custGrdClearAction);
		this.custGrdClearButton.setText("");
		this.custGrdToolBar.add(this.custGrdClearButton);
		
		this.custGrdScroll = new TableScrollPane();
		this.custGrdPanel.add(this.custGrdScroll);

		this.custGrdTable = new JdbTable();
		this.custGrdTable.setName("custGrdTable");
		this.custGrdTable.setDataSet(this.custGrdDataSet);
		this.custGrdScroll.setViewportView(this.custGrdTable);
		this.custGrdScroll.setPreferredSize(new Dimension(
				this.custGrdTable.getRowHeight() * 25,
				this.custGrdTable.getRowHeight() * 10));

		this.custGrdFooterPanel = new JPanel();
		this.custGrdFooterPanel.setLayout(new BorderLayout());
		this.custGrdPanel.add(this.custGrdFooterPanel, BorderLayout.SOUTH);

		this.custGrdButtonRow = new JPanel();
				FlowLayout custGrdButtonRowLayout = new FlowLayout();
				custGrdButtonRowLayout.setAlignment(FlowLayout.LEADING);
				this.custGrdButtonRow.setLayout(custGrdButtonRowLayout);
				this.custGrdFooterPanel.add(this.custGrdButtonRow);
		this.custGrdCountPanel = new JPanel();
				this.custGrdFooterPanel.add(this.custGrdCountPanel, BorderLayout.EAST);

		this.custGrdCountTitle = new JLabel();
				this.custGrdCountTitle.setText(DataModel
								.getDefault().getLabel("ROW_COUNT"));
				this.custGrdCountPanel.add(this.custGrdCountTitle);

		this.custGrdRowCount = new JLabel();
				// Starts at "0"; linkDetailDataSets maps this label to the grade dataset for the
				// base frame's row counting.
				this.custGrdRowCount.setText("0");
				this.custGrdCountPanel.add(this.custGrdRowCount);

		this.shopPanel = new JPanel();
		this.shopPanel.setLayout(new BorderLayout());
		this.detailPane.addTab(DataModel.getDefault().getCaption("SHOP"), null, this.shopPanel, null);
		this.shopToolBar = new JToolBar(MessageFormat.format(DataModel
								.getDefault().getCaption("TOOL_BAR_OF"),
								DataModel.getDefault().getCaption("SHOP")));
		this.shopPanel.add(this.shopToolBar, BorderLayout.NORTH);
		this.shopNewButton = new JButton();
		this.shopNewButton.setAction(this.shopNewAction);
		this.shopNewButton.setText("");
		this.shopToolBar.add(this.shopNewButton);

		this.shopBatchButton = new JButton();
		this.shopBatchButton.setAction(this.shopBatchAction);
		this.shopBatchButton.setText("");
		this.shopToolBar.add(this.shopBatchButton);

		this.shopDeleteButton = new JButton();
		this.shopDeleteButton.setAction(this.shopDeleteAction);
		this.shopDeleteButton.setText("");
		this.shopToolBar.add(this.shopDeleteButton);

		this.shopClearButton = new JButton();
		this.shopClearButton.setAction(this.shopClearAction);
		this.shopClearButton.setText("");
		this.shopToolBar.add(this.shopClearButton);
		
		this.shopScroll = new TableScrollPane();
		this.shopPanel.add(this.shopScroll);

		this.shopTable = new JdbTable();
		this.shopTable.setName("shopTable");
		this.shopTable.setDataSet(this.shopDataSet);
		this.shopScroll.setViewportView(this.shopTable);
		this.shopScroll.setPreferredSize(new Dimension(
				this.shopTable.getRowHeight() * 25,
				this.shopTable.getRowHeight() * 10));

		this.shopBottomPanel = new JPanel();
		this.shopBottomPanel.setLayout(new BorderLayout());
		this.shopPanel.add(this.shopBottomPanel, BorderLayout.SOUTH);
		this.shopButtonRow = new JPanel();
				FlowLayout shopButtonRowLayout = new FlowLayout();
				shopButtonRowLayout.setAlignment(FlowLayout.LEADING);
				this.shopButtonRow.setLayout(shopButtonRowLayout);
				this.shopBottomPanel.add(this.shopButtonRow);
		this.shopCountPanel = new JPanel();
				this.shopBottomPanel.add(this.shopCountPanel, BorderLayout.EAST);

		this.shopCountTitle = new JLabel();
				this.shopCountTitle.setText(DataModel
								.getDefault().getLabel("ROW_COUNT"));
				this.shopCountPanel.add(this.shopCountTitle);

		this.shopRowCount = new JLabel();
				// Starts at "0" and is mapped to the shop dataset in linkDetailDataSets.
				this.shopRowCount.setText("0");
				this.shopCountPanel.add(this.shopRowCount);
		this.unlimitedLabel = new JLabel();
		this.unlimitedLabel.setForeground(SystemColor.activeCaption);
		this.masterPanel.add(this.unlimitedLabel,
			new GridBagConstraints(
				1, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0, 0
			)
		);
		this.unlimitedLabel.setText(DataModel.getDefault().getLabel("CMA.UNLIMITED"));
		this.unlimitedCombo = new JdbComboBox();
		// The prototype of five 'A' characters fixes the combo's preferred width instead of sizing
		// it from the longest description.
		this.unlimitedCombo.setPrototypeDisplayValue(
			StringUtilities.stringOfChar('A', 5)
		);
		this.masterPanel.add(this.unlimitedCombo,
			new GridBagConstraints(
				2, 6, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0),
				0, 0
			)
		);
		this.unlimitedCombo.setDataSet(this.masterDataSet);
		this.unlimitedCombo.setColumnName("UNLIMITED_DESC");
		
		this.custLmtLabel = new JLabel();
		this.custLmtLabel.setText(DataModel.getDefault().getLabel("CMA.CUST_LMT"));
		this.custLmtLabel.setForeground(SystemColor.activeCaption);
		this.masterPanel.add(this.custLmtLabel,
			new GridBagConstraints(
				4, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0, 0
			)
		);
		this.custLmtCombo = new JdbComboBox();
		this.custLmtCombo.setPrototypeDisplayValue(
			StringUtilities.stringOfChar('A', 6)
		);
		this.masterPanel.add(this.custLmtCombo,
			new GridBagConstraints(
				5, 6, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0),
				0, 0
			)
		);
		this.custLmtCombo.setDataSet(this.masterDataSet);
		this.custLmtCombo.setColumnName("CUST_LMT_DESC");

		this.statusLabel = new JLabel();
		this.statusLabel.setForeground(SystemColor.activeCaption);
		this.statusLabel.setText(DataModel.getDefault().getLabel("CMA.CMA_STATUS"));
		this.masterPanel.add(this.statusLabel,
			new GridBagConstraints(
				7, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0, 0
			)
		);
		this.statusCombo = new JdbComboBox();
		this.statusCombo.setPrototypeDisplayValue(
			StringUtilities.stringOfChar('A', 6)
		);
		this.masterPanel.add(this.statusCombo,
			new GridBagConstraints(
				8, 6, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0),
				0, 0
			)
		);
		this.statusCombo.setDataSet(this.masterDataSet);
		this.statusCombo.setColumnName("CMA_STATUS_DESC");

		this.unitHierLabel = new JLabel();
		this.unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
		this.masterPanel.add(this.unitHierLabel,
			new GridBagConstraints(
				1, 8, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0, 0
			)
		);
		this.unitHierCombo = new JdbComboBox();
		this.unitHierCombo.setDataSet(this.masterDataSet);
		this.unitHierCombo.setColumnName("UNIT_HIER_NAME");
		this.unitHierCombo.setPrototypeDisplayValue(
			StringUtilities.stringOfChar('A', 10)
		);
		this.masterPanel.add(this.unitHierCombo,
			new GridBagConstraints(
				2, 8, 1, 1, 1, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 0, 0, 0),
				0, 0
			)
		);
		
		this.checkMenuItem = new JMenuItem();
		this.checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
		// setAction replaces the text just set with the action's own caption, which uses the same
		// CHECK key.
		this.checkMenuItem.setAction(this.checkAction);
		this.extOpMenu.add(this.checkMenuItem);

		this.uncheckMenuItem = new JMenuItem();
		this.uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		this.uncheckMenuItem.setAction(this.uncheckAction);
		this.extOpMenu.add(this.uncheckMenuItem);

		this.remarksPanel = new JPanel();
		this.remarksPanel.setLayout(new java.awt.BorderLayout());
		this.detailPane.addTab(DataModel.getDefault().getCaption("CMA.REMARKS"), null, this.remarksPanel, null);
		this.remarksScroll = new JScrollPane();
		this.remarksPanel.add(this.remarksScroll);
		// Remarks edit the master row's REMARKS column directly on their own tab.
		this.remarksArea = new JdbTextArea();
		this.remarksArea.setDataSet(this.masterDataSet);
		this.remarksArea.setColumnName("REMARKS");
		this.remarksScroll.setViewportView(this.remarksArea);
	}
	
	/**
	 * Adds the shop and grade grids to the base frame's detail maps so its generic new, delete,
	 * clear and row-count handling covers them. Shops also get a batch action; grades have none.
	 */
	protected void linkDetailDataSets() {
		super.linkDetailDataSets();
		
		this.detailDataSets.add(this.shopDataSet);
		this.detailNewActions.put(this.shopDataSet,
			this.shopNewAction);
		this.detailBatchActions.put(this.shopDataSet,
			this.shopBatchAction);
		this.detailDeleteActions.put(this.shopDataSet,
			this.shopDeleteAction);
		this.detailClearActions.put(this.shopDataSet,
			this.shopClearAction);
		this.detailRowCountLabels.put(this.shopDataSet,
			this.shopRowCount);
		this.detailDataSets.add(this.custGrdDataSet);
		this.detailNewActions.put(this.custGrdDataSet,
			this.custGrdNewAction);
		this.detailDeleteActions.put(this.custGrdDataSet,
			this.custGrdDeleteAction);
		this.detailClearActions.put(this.custGrdDataSet,
			this.custGrdClearAction);
		this.detailRowCountLabels.put(this.custGrdDataSet,
			this.custGrdRowCount);
	}
	
	/**
	 * Sets the entity class and keys: master rows are keyed by RETAILER_ID plus CMA_NUM, and each
	 * detail grid by its own id column. The five record sets are returned in a fixed order that
	 * prepared reads by index, so the two methods must change together.
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = CustomerMarketingActivity.class;
		this.keyColumns = new String[]{
			"RETAILER_ID", "CMA_NUM"
		};
		this.detailKeyColumns.put(this.detailDataSet,
			new String[]{
				"CUST_ID"
			}
		);
		this.detailKeyColumns.put(this.shopDataSet,
			new String[]{
				"SHOP_ID"
			}
		);
		this.detailKeyColumns.put(this.custGrdDataSet,
			new String[]{
				"CUST_GRD"
			}
		);
		return new Object[]{
			SysCodeHelper.getRecordSet("BOOLEAN"),
			SysCodeHelper.getRecordSet("CUST_LMT"),
			SysCodeHelper.getRecordSet("CMA_STATUS"),
			CustomerGradeHelper.getRecordSet(),
			SysUnitHierarchyHelper.getJoinedRecordSet()
		};
	}

	/**
	 * Loads each code list into its pick-list dataset in the order prepareData returned them, then
	 * reads the progress control parameter.
	 */
	protected void prepared(Object data) {
		Object[] array=(Object[])data;
		DataSetHelper.loadFromRecordSet(this.booleanDataSet,(RecordSet)array[0]);
		DataSetHelper.loadFromRecordSet(this.custLmtDataSet,(RecordSet)array[1]);
		DataSetHelper.loadFromRecordSet(this.statusDataSet,(RecordSet)array[2]);
		DataSetHelper.loadFromRecordSet(this.custGrdCodeDataSet,(RecordSet)array[3]);		
		DataSetHelper.loadFromRecordSet(this.unitHierDataSet,(RecordSet)array[4]);
		// Inserts the blank hierarchy row before the first row; choosing it sets UNIT_HIER_ID to
		// null, which makes both shop pickers use the owner-wide dialog.
		this.unitHierDataSet.first();
		this.unitHierDataSet.insertRow(true);		
		this.unitHierDataSet.setAssignedNull("UNIT_HIER_ID");
		this.unitHierDataSet.setString("UNIT_HIER_NAME","");
		this.unitHierDataSet.post();
	
		// Monitor activity progress
		progressControlFlag = SysParameterHelper.getValue("CMA_PROGRESS_CONTROL_ENABLED");
		// A missing or empty parameter counts as "F", the same value the frame treats as progress
		// control off.
		if(progressControlFlag==null || progressControlFlag.length() ==0)
			progressControlFlag = "F";
	}
    protected void checkPrivileges() throws Exception {
        // View, add, modify and delete rights are each asked for once; the returned messages are
        // not shown. Check and uncheck rights are asked for on every showRowStatus call instead.
        VariantHolder messageHolder = new VariantHolder();
        this.canView = SysUserPaHelper.validate((String) null, "CUSTOMER_MARKETING_ACTIVITY_VIEW",
                                                Global.UNKNOWN_ID, messageHolder);
        this.canInsert = SysUserPaHelper.validate((String) null, "CUSTOMER_MARKETING_ACTIVITY_ADD",
        								Global.UNKNOWN_ID, messageHolder);
        this.canModify = SysUserPaHelper.validate((String) null, "CUSTOMER_MARKETING_ACTIVITY_MODIFY",
				Global.UNKNOWN_ID, messageHolder);
        this.canDelete = SysUserPaHelper.validate((String) null, "CUSTOMER_MARKETING_ACTIVITY_DELETE",
				Global.UNKNOWN_ID, messageHolder);
    }
	protected void showStatus() {
		// After the base status, an empty master with no new row being edited disables check and
		// uncheck, whatever showRowStatus set.
		super.showStatus();

		if (!this.masterDataSet.isEditingNewRow() && this.masterDataSet.isEmpty()) {
			this.checkAction.setEnabled(false);
			this.uncheckAction.setEnabled(false);
		}
	}

	protected void showRowStatus() {
		// timeDisabled is true when UNLIMITED is null or reads as true, so the shop tab is enabled
		// only for a set UNLIMITED that reads as false; if the shop tab is showing when it becomes
		// disabled, the pane switches to tab 0.
		boolean timeDisabled = ! (!masterDataSet.isNull("UNLIMITED") && !BoolStr.getBoolean(masterDataSet.getString("UNLIMITED")));
		
		if (timeDisabled && this.detailPane.getSelectedComponent() == this.shopPanel)
			this.detailPane.setSelectedIndex(0);
		this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.shopPanel),
				!timeDisabled);
		
		String lmt = masterDataSet.getString("CUST_LMT");
		
		// CUST_LMT "G" enables only the grade tab and "I" only the customer tab; any other value,
		// such as the default "A", disables both.
		this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.custGrdPanel),
			lmt.length() > 0 && lmt.equals("G"));
		this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.detailPanel),
			lmt.length() > 0 && lmt.equals("I"));
		// Monitor activity progress
		boolean isProgressMngEnable = BoolStr.getBoolean(progressControlFlag);
		if(isProgressMngEnable)
		{
			boolean enableCheck = false;
			boolean enableUncheck = false;
			// Status changes go through the check and uncheck actions under progress control.
			statusCombo.setEnabled(false);

			// Both flags stay false while the frame has unsaved edits, so check and uncheck end up
			// disabled until the edits are saved or dropped.
			VariantHolder messageHolder = new VariantHolder();
            if (!(this.isModified())){
					if (this.listTable.getSelectedRowCount() > 1) {
						final boolean wasLoadingMaster = this.masterLoading;

						this.masterLoading = true;
						this.masterDataSet.enableDataSetEvents(false);

						// The cursor is saved by view position and restored in finally with events
						// and masterLoading.
						int currentRow = this.masterDataSet.getRow();
						try {

							enableCheck = true;
							enableUncheck = true;

							int[] selectedRows = listTable.getSelectedRows();
							for(int index : selectedRows)
							{
								this.masterDataSet.goToRow(index);
							
								enableCheck = enableCheck && this.masterDataSet.getString("CMA_STATUS").equals("I")
									&& SysUserPaHelper.validate((String) null, "CUSTOMER_MARKETING_ACTIVITY_CHECK",
																Global.UNKNOWN_ID, messageHolder);
								enableUncheck = enableUncheck && this.masterDataSet.getString("CMA_STATUS").equals("A")
									&& SysUserPaHelper.validate((String) null, "CUSTOMER_MARKETING_ACTIVITY_UNCHECK",
										Global.UNKNOWN_ID, messageHolder);
							}
						} finally {
							this.masterDataSet.goToRow(currentRow);
							this.masterDataSet.enableDataSetEvents(true);
							this.masterLoading = wasLoadingMaster;
						}
		
							
				
					} else {
						enableCheck = this.masterDataSet.getString("CMA_STATUS").equals("I") 
						&& SysUserPaHelper.validate((String) null, "CUSTOMER_MARKETING_ACTIVITY_CHECK",
														Global.UNKNOWN_ID, messageHolder);
						enableUncheck = this.masterDataSet.getString("CMA_STATUS").equals("A")
						&& SysUserPaHelper.validate((String) null, "CUSTOMER_MARKETING_ACTIVITY_UNCHECK",
						Global.UNKNOWN_ID, messageHolder);
					}
            }
			this.checkAction.setEnabled(!enableCheck);
			this.checkAction.setEnabled(enableCheck);
			this.uncheckAction.setEnabled(!enableUncheck);
			this.uncheckAction.setEnabled(enableUncheck);	
			// Footer text shows checked for status A and unchecked for any other status.
			this.checkStatusLabel.setText(this.masterDataSet.getString("CMA_STATUS").equals("A")
					? messages.getString("MSG_CHECKED")
					: messages.getString("MSG_UNCHECKED")); 
		}else {
			// always enabled if workflow is disabled
			statusCombo.setEnabled(true);
			// Without progress control status is picked directly in the combo, so both workflow
			// actions stay off.
			this.checkAction.setEnabled(false);
			this.uncheckAction.setEnabled(false);
			this.checkStatusLabel.setText("");
		}
	}

	/**
	 * Under progress control a checked (A) activity locks the shop and grade grids: SHOP_NUM
	 * becomes read-only and new, batch, delete and clear are off. Otherwise new and batch are on
	 * and delete and clear need at least one row. The customer grid is left to the base frame, as
	 * are all grids without progress control.
	 */
	protected void showDetailStatus() {
		super.showDetailStatus();
		
		boolean isProgressMngEnable = BoolStr.getBoolean(progressControlFlag);
		if (isProgressMngEnable)
		{
			if (masterDataSet.getString("CMA_STATUS").equals("A")){
				shopDataSet.getColumn("SHOP_NUM").setEditable(false);
				shopNewButton.setEnabled(false);
				shopNewAction.setEnabled(false);
				shopBatchButton.setEnabled(false);
				shopBatchAction.setEnabled(false);
				shopClearButton.setEnabled(false);
				shopClearAction.setEnabled(false);
				shopDeleteButton.setEnabled(false);
				shopDeleteAction.setEnabled(false);
				
				custGrdNewButton.setEnabled(false);
				custGrdNewAction.setEnabled(false);
				custGrdDeleteButton.setEnabled(false);
				custGrdDeleteAction.setEnabled(false);
				custGrdClearButton.setEnabled(false);
				custGrdClearAction.setEnabled(false);
			}else {
				shopDataSet.getColumn("SHOP_NUM").setEditable(true);
				shopNewButton.setEnabled(true);
				shopNewAction.setEnabled(true);
				shopBatchButton.setEnabled(true);
				shopBatchAction.setEnabled(true);
				shopClearButton.setEnabled(this.shopDataSet.rowCount() > 0);
				shopClearAction.setEnabled(this.shopDataSet.rowCount() > 0);
				shopDeleteButton.setEnabled(this.shopDataSet.rowCount() > 0);
				shopDeleteAction.setEnabled(this.shopDataSet.rowCount() > 0);
				custGrdNewButton.setEnabled(true);
				custGrdNewAction.setEnabled(true);
				custGrdDeleteButton.setEnabled(this.custGrdDataSet.rowCount() > 0);
				custGrdDeleteAction.setEnabled(this.custGrdDataSet.rowCount() > 0);
				custGrdClearButton.setEnabled(this.custGrdDataSet.rowCount() > 0);
				custGrdClearAction.setEnabled(this.custGrdDataSet.rowCount() > 0);
				
			}
		}
	}

	/**
	 * Required fields are checked in order, name, dates, unlimited, customer limit, and the first
	 * missing one throws ColumnRequiredException with its widget; the name, unlimited and limit
	 * widgets also get focus. A start date after the end date is rejected while equal dates pass,
	 * so a one-day activity is valid.
	 */
	protected void validateMaster(ReadWriteRow master,ReadRow oldMaster)
			throws Exception {
		if(master.getString("CMA_NAME").length()==0){
			this.nameField.requestFocusInWindow();
			throw new ColumnRequiredException(master.getColumn("CMA_NAME"),
				this.nameField);
		}

if (master.isNull("FROM_DATE"))
	throw new ColumnRequiredException(master.getColumn("FROM_DATE"),
		this.fromDatePicker);

if (master.isNull("TO_DATE"))
	throw new ColumnRequiredException(master.getColumn("TO_DATE"),
		this.toDatePicker);

if (master.getString("UNLIMITED").length() == 0) {
	this.unlimitedCombo.requestFocusInWindow();
	throw new ColumnRequiredException(master.getColumn("UNLIMITED"),
		this.unlimitedCombo);
}
if (master.getString("CUST_LMT").length() == 0) {
	this.custLmtCombo.requestFocusInWindow();
	throw new ColumnRequiredException(master.getColumn("CUST_LMT"),
		this.custLmtCombo);
}
		// Validation: Period
		if (master.getDate("FROM_DATE").after(master.getDate("TO_DATE"))) {
			throw new Exception(MessageFormat.format(DataModel.getDefault()
					.getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
					DataModel.getDefault().getCaption("FROM_DATE"), DataModel
							.getDefault().getCaption("TO_DATE")));
		}
		// A blank status is saved as A, the same status new rows get when progress control is off.
		if(master.getString("CMA_STATUS").length()==0){
			master.setString("CMA_STATUS","A");
		}
	}

	/**
	 * Adds no detail checks of its own.
	 */
	protected void validateDetail(DataSet detail, ReadWriteRow master,
			ReadRow oldMaster) throws Exception {
	}
	/**
	 * Actions are created by field initializers, which run before the constructor body calls
	 * buildLayout, so the setAction calls there receive live objects.
	 */
	private ShopNewAction shopNewAction = new ShopNewAction();
	protected ShopBatchAction shopBatchAction = new ShopBatchAction();

	private ShopDeleteAction shopDeleteAction = new ShopDeleteAction();
	private ShopClearAction shopClearAction = new ShopClearAction();

	/**
	 * Starts runStatusChange with the shared checkAction instance; its class selects the remote
	 * check method and the A status written afterwards.
	 */
	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}
		public void actionPerformed(ActionEvent e) {
			runStatusChange(CustomerMarketingActivityFrame.this.checkAction);
		}
	}

	/**
	 * Inserts an empty shop row; a DataSetException goes to the registered listeners with the shop
	 * grid as source, or is rethrown when none are registered.
	 */
	private class ShopNewAction extends AbstractAction {

		/**
		 * The constructor.
		 */
		ShopNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
		      this.putValue(SMALL_ICON, new ImageIcon(getClass()
		 			  .getClassLoader()
					  .getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
		    this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}
		public void actionPerformed(ActionEvent e) {
			try {
				shopDataSet.insertRow(false);
			} catch (DataSetException ex) {
				if(DataSetException.getExceptionListeners()!=null)
				DataSetException.getExceptionListeners().dispatch(
						new ExceptionEvent(shopDataSet,shopTable,ex));
				else throw ex;
			}
		}
	}

	/**
	 * Deletes every shop row; showDetailStatus disables this for checked activities under progress
	 * control.
	 */
	private class ShopClearAction extends AbstractAction {
		ShopClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
		      this.putValue(SMALL_ICON, new ImageIcon(getClass()
		 			  .getClassLoader()
					  .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
		    this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));

		}
		public void actionPerformed(ActionEvent e) {
			shopDataSet.deleteAllRows();
		}
	}

	/**
	 * Deleting several shop rows first collects their internal ids, then deletes by id, because
	 * each delete shifts view positions: deleting rows 1 and 3 by position would remove the old
	 * row 4 second. A single selection deletes the current row.
	 */
	private class ShopDeleteAction extends AbstractAction {
		ShopDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
		      this.putValue(SMALL_ICON, new ImageIcon(getClass()
		 			  .getClassLoader()
					  .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
		    this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));

		}
		public void actionPerformed(ActionEvent e) {
			if (shopTable.getSelectedRowCount() > 1) {
				int[] selectedRows = shopTable.getSelectedRows();
				long[] delRowAry = new long[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					shopDataSet.goToRow(selectedRows[i]);
					delRowAry[i] = shopDataSet.getInternalRow();
				}

				for (long row : delRowAry) {
					shopDataSet.goToInternalRow(row);
					shopDataSet.deleteRow();
				}
			} else {
				shopDataSet.deleteRow();
			}
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}
		public void actionPerformed(ActionEvent e) {
			runStatusChange(CustomerMarketingActivityFrame.this.uncheckAction);
		}
	}
	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private class MasterDataSetEditListener extends EditAdapter {
		public void inserted(DataSet dataSet) {
			//assign the default status to new record.
			dataSet.setString("UNLIMITED", "T");
			dataSet.setString("CUST_LMT", "A");
			boolean isProgressMngEnable = BoolStr.getBoolean(progressControlFlag);
			if(isProgressMngEnable)
				dataSet.setString("CMA_STATUS", "I");
			else
				dataSet.setString("CMA_STATUS", "A");
		}
	}
	
	private class MasterDataSetUnlimitedColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * When the new UNLIMITED value reads as true, all shop rows are removed, matching the shop
		 * tab being disabled; tab state is refreshed either way.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			if(BoolStr.getBoolean(newValue.getString()))
				shopDataSet.deleteAllRows();
			showRowStatus();
		}
	}
	private class MasterDataSetCustomerLimitColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Every limit change empties both grade and customer rows, since showRowStatus enables at
		 * most one of those tabs per limit value.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			custGrdDataSet.deleteAllRows();
			detailDataSet.deleteAllRows();
			showRowStatus();
		}
	}	
	
	private class MasterDataSetUnitHierIdColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * A new hierarchy empties the shop list and refreshes tab state.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			shopDataSet.deleteAllRows();
			showRowStatus();
		}
	}

	/**
	 * Unit record shared between the shop pickers and the SHOP_NUM validator; when its UNIT_NUM
	 * matches the new value the validator skips the server lookup, and it is cleared after each
	 * use.
	 */
	private Record shopRecord=null;
	private class ShopDataSetShopNumColumnCustomEditListener implements	ColumnCustomEditListener {
		/**
		 * Opens a single-select unit picker, with the same hierarchy-or-owner choice as shopBatch,
		 * and returns the first chosen unit's number for SHOP_NUM after caching its record; null
		 * is returned when nothing was picked.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {

			Variant v = new Variant(Variant.STRING);
			
			RecordSet rset;
			String pickParam="";
			String unitHierId = masterDataSet.getString("UNIT_HIER_ID");
			if (unitHierId.length() != 0) {			
				rset = SysHierarchyUnitSelectDialog.select(CustomerMarketingActivityFrame.this,
				(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), unitHierId, 
				new String[] {"VE", "SH"}, new String[] {"SH"},false);
			} else {
				rset = SysOwnerUnitSelectDialog.select(CustomerMarketingActivityFrame.this, 
				(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "SH",null, false, true);
			}
			if (rset != null && rset.recordCount() > 0) {
				shopRecord = rset.getRecord(0);
				v.setString(shopRecord.getField("UNIT_NUM").getString());
				return v;
			} else {
				return null;
			}
		}
	}
	private class ShopDataSetShopNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// Empty input nulls the cell and clears SHOP_ID and SHOP_NAME. Otherwise, unless the
			// cached record already matches, SysUnitHelper.get looks up the SH unit for the
			// OWNER_ID environment value and caches its first record; a failure becomes
			// DataAwareException 1004 on this column.
			String unitNum = newValue.getString();
			if (unitNum.length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("SHOP_ID");
				dataSet.setAssignedNull("SHOP_NAME");
			} else {
				if (shopRecord == null
						|| !shopRecord.getField("UNIT_NUM").getString().equals(unitNum)) {
					VariantHolder rsetHolder = new VariantHolder();
					rsetHolder.value = new TransientRecordSet();
					VariantHolder messageHolder = new VariantHolder();
					try {
						if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer().
								getEnv("OWNER_ID"), newValue.toString(),
								"SH", true, CustomerMarketingActivityFrame.this, rsetHolder,
								messageHolder)) {
							throw new Exception((String) messageHolder.value);
						}
						shopRecord = ((RecordSet) rsetHolder.value).getRecord(0);
						// The stored number is replaced by the record's UNIT_NUM so the cell holds
						// the number exactly as the lookup returned it.
						newValue.setString(shopRecord.getField("UNIT_NUM").getString());
					} catch (Exception ex) {
						throw new DataAwareException(1004,
								ex.getMessage(), column, null);
					}
				}
				// The cache is cleared in finally, so a failed setter cannot leave a record that a
				// later edit would match.
				try {
					dataSet.setBigDecimal("SHOP_ID", shopRecord.getField("UNIT_ID").
							getNumber());
					dataSet.setString("SHOP_NAME", shopRecord.getField("UNIT_NAME").
							getString());
				} finally {
					shopRecord = null;
				}
			}
		}
	}	
	
	private class CustDataSetCustNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Same flow for customers: the Customer stub's get receives the number and OWNER_ID from
		 * the session context and fills slot 0 of a four-slot RecordSet array. Its first record
		 * supplies CUST_ID, OWNER_ID as CUST_OWNER_ID, and CUST_NAME; a failure becomes
		 * DataAwareException 1004.
		 */
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			String cuNum = newValue.getString();
			if (cuNum.length() == 0) {
				newValue.setNull(1);
				dataSet.setAssignedNull("CUST_ID");
				dataSet.setAssignedNull("CUST_OWNER_ID");
				dataSet.setAssignedNull("CUST_NAME");
			} else {
				if (custRecord == null
						|| !custRecord.getField("CUST_NUM").getString().equals(
								cuNum)) {
					Customer stub = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Customer.class);
					VariantHolder rsetHolder = new VariantHolder();
					RecordSet[] rsets = new RecordSet[4];
					rsets[0] = new TransientRecordSet();
					rsetHolder.value = rsets;
					VariantHolder messageHolder = new VariantHolder();
					try {
						if (!stub.get(new Object[]{newValue.getString(),
							(BigDecimal) Consumer.getDefaultConsumer().getSession().
							getContext().getTopic("OWNER_ID")
							}, rsetHolder, messageHolder)) {
							throw new Exception((String) messageHolder.value);
						}
						
						custRecord = ((RecordSet[]) rsetHolder.value)[0].
								getRecord(0);
					} catch (Exception ex) {
						throw new DataAwareException(
								1004, ex
										.getMessage(), column, null);
					}
				}
				dataSet.setBigDecimal("CUST_ID", custRecord.getField("CUST_ID").getNumber());
				dataSet.setBigDecimal("CUST_OWNER_ID", custRecord.getField("OWNER_ID").getNumber());
				dataSet.setString("CUST_NAME", custRecord.getField("CUST_NAME").getString());
				// Unlike the shop validator, the cache is cleared only after all three setters
				// succeed.
				custRecord = null;
			}
		}
	}

	/**
	 * Customer record shared between CustomerSelectDialog picks and the CUST_NUM validator,
	 * cleared after each successful use.
	 */
	private Record custRecord;
	private class CustDataSetCustNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Opens the customer picker; the first chosen record is cached and its CUST_NUM returned,
		 * or null when the dialog returns nothing.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rset;
			if ((rset = CustomerSelectDialog.select(CustomerMarketingActivityFrame.this, null, false,false)) != null) {
				custRecord = rset.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(custRecord.getField("CUST_NUM").getString());
				return v;
			} else {
				return null;
			}
		}
	}
	
	private JLabel custLmtLabel;
	private JdbComboBox custLmtCombo;
	/**
	 * Pick-list source for CUST_LMT_DESC, filled from the CUST_LMT system codes in prepared.
	 */
	private StorageDataSet custLmtDataSet;
	private JPanel custGrdPanel;
	private JToolBar custGrdToolBar;
	private JButton custGrdNewButton;
	private JButton custGrdDeleteButton;
	private JButton custGrdClearButton;
	private TableScrollPane custGrdScroll;
	private JdbTable custGrdTable;
	private JPanel custGrdFooterPanel;
	private JPanel custGrdButtonRow;
	private JPanel custGrdCountPanel;
	private JLabel custGrdCountTitle;
	private JLabel custGrdRowCount;

	/**
	 * Grade detail rows keyed by CUST_GRD; enabled only while CUST_LMT is "G".
	 */
	private StorageDataSet custGrdDataSet;
	/**
	 * Grade list loaded from CustomerGradeHelper in prepared, used as the grade-name pick-list
	 * source.
	 */
	private StorageDataSet custGrdCodeDataSet;

	/**
	 * Grade actions, created by field initializers before buildLayout attaches them to the toolbar
	 * buttons.
	 */
	private CustGrdNewAction custGrdNewAction = new CustGrdNewAction();
	private CustGrdDeleteAction custGrdDeleteAction = new CustGrdDeleteAction();
	private CustGrdClearAction custGrdClearAction = new CustGrdClearAction();

	private class CustGrdNewAction extends AbstractAction {

		/**
		 * The constructor.
		 */
		CustGrdNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
		      this.putValue(SMALL_ICON, new ImageIcon(getClass()
		 			  .getClassLoader()
					  .getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
		    this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}
		/**
		 * Inserts an empty grade row; a DataSetException goes to the registered listeners with the
		 * grade grid as source, or is rethrown when none are registered.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				custGrdDataSet.insertRow(false);
			} catch (DataSetException ex) {
				if(DataSetException.getExceptionListeners()!=null)
				DataSetException.getExceptionListeners().dispatch(
						new ExceptionEvent(custGrdDataSet,custGrdTable,ex));
				else throw ex;
			}
		}
	}

	private class CustGrdClearAction extends AbstractAction {
		CustGrdClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
		      this.putValue(SMALL_ICON, new ImageIcon(getClass()
		 			  .getClassLoader()
					  .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
		    this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));

		}
		/**
		 * Deletes every grade row; under progress control showDetailStatus disables this for
		 * checked activities.
		 */
		public void actionPerformed(ActionEvent e) {
			custGrdDataSet.deleteAllRows();
		}
	}

	private class CustGrdDeleteAction extends AbstractAction {
		CustGrdDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
		      this.putValue(SMALL_ICON, new ImageIcon(getClass()
		 			  .getClassLoader()
					  .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
		    this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));

		}
		/**
		 * Same two-pass delete as the shop grid: internal ids are collected first so removals do
		 * not shift the rows still to be deleted.
		 */
		public void actionPerformed(ActionEvent e) {
			if (custGrdTable.getSelectedRowCount() > 1) {
				int[] selectedRows = custGrdTable.getSelectedRows();
				long[] delRowAry = new long[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					custGrdDataSet.goToRow(selectedRows[i]);
					delRowAry[i] = custGrdDataSet.getInternalRow();
				}

				for (long row : delRowAry) {
					custGrdDataSet.goToInternalRow(row);
					custGrdDataSet.deleteRow();
				}
			} else {
				custGrdDataSet.deleteRow();
			}
		}
	}	
}
