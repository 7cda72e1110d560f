/*
 * Shows payment gateway log records in a read-only list, with toolbar actions to close or reopen
 * entries and to re-query a payment. prepareData fetches five lookup record sets plus the default
 * filter span, and prepared loads them into the lookup sets behind the pick-list columns.
 * showRowStatus enables each action from the selected rows' PYG_STATUS, PYG_OP and the user's
 * per-unit privileges. Close and reopen go through executeStatusChange, which calls the server for
 * each selected row and then writes the new status into the local rows. Execute opens
 * MisPosPayQueryDialog for the current row and marks the row "SC" when the dialog returns true.
 */
package com.jalratro.crosslink.retail.transaction.client;

import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.transaction.intf.PaymentGatewayLog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class PaymentGatewayLogFrame extends SingleDataSetFrame {
	/**
	 * Lookup sets filled in prepared and used only as pick-list sources, so each display column
	 * shows a name or description for its id or code.
	 */
	private StorageDataSet payModeSet;
	private StorageDataSet currencySet;
	private StorageDataSet docTypeSet;
	private StorageDataSet pygOpSet;
	private StorageDataSet pygStatusSet;
	private javax.swing.JButton closeButton;
	private javax.swing.JButton reopenButton;
	/**
	 * Actions are held in fields so that showRowStatus and showStatus can enable or disable them
	 * apart from their toolbar buttons.
	 */
	private final CloseAction closeAction = new CloseAction();
	private final ReopenAction reopenAction = new ReopenAction();
	private final ExecuteAction executeAction = new ExecuteAction();
	
	/**
	 * Runs close or reopen on the server for the selected rows, then sets the same status on those
	 * rows locally. When one row is selected, rr stays null and only the current row is sent; with
	 * more, the rows are visited by view index and their internal row ids are kept in rr, so the
	 * hook can return to the same records later.
	 */
	private void executeStatusChange(Action action) {
		int[] rows = listTable.getSelectedRows();
		// Internal row of the current record, restored after each pass over the selection so the
		// cursor ends where the user left it.
		final long r = dataSet.getInternalRow();
		final long[] rr = rows.length > 1 ? new long[rows.length] : null;
		
		// The work step returns the status code that the hook then writes locally: "CL" after
		// close, "PG" after reopen.
		worker.setWorker(new WireWorker.Worker() {
			@Override
			public Object work() throws Throwable {
				String method = "";
				String status = "";
				
				if (action instanceof CloseAction) {
					method = "close";
					status = "CL";
				} else if (action instanceof ReopenAction) {
					method = "reopen";
					status = "PG";
				}
				
				// Calls close or reopen on the server for each affected row
				Method m = PaymentGatewayLog.class.getMethod(method,
						new Class<?>[] { Object.class, VariantHolder.class });
				VariantHolder errMsg = new VariantHolder();
				PaymentGatewayLog ses = new RMIProxy(Consumer
						.getDefaultConsumer().getSession()).newStub(PaymentGatewayLog.class);
				
				if (rr != null) {
					// Raising loading and turning off data set events stops the row moves in the
					// loop from firing the frame's row-change handling.
					boolean l = loading;
					
					loading = true;
					dataSet.enableDataSetEvents(false);
					
					try {
						for (int i = 0; i < rr.length; ++i) {
							// buildKey is called only after the move, so each call builds the key
							// from the row just reached; rr[i] records that row for the hook.
							dataSet.goToRow(rows[i]);
							rr[i] = dataSet.getInternalRow();
							
							// A false result stops the loop at that row, and the server's message
							// in errMsg is thrown; rows after it are not sent. The finally block
							// still restores the cursor, the flag and events.
							if (!((Boolean)m.invoke(ses, new Object[] { buildKey(), errMsg }))) {
								throw new RemoteException((String)errMsg.value);
							}
						}
					} finally {
						dataSet.goToInternalRow(r);
						loading = l;
						dataSet.enableDataSetEvents(true);
					}
				} else {
					if (!((Boolean)m
							.invoke(ses, new Object[] { buildKey(), errMsg }))) {
						throw new RemoteException((String)errMsg.value);
					}
				}
				
				return status;
			}
		});
		
		worker.setHook(new WireWorker.Hook() {
			@Override
			public void hook(Object retVal) {
				// The hook clears itself first, so it is not run again by a later use of the
				// shared worker.
				worker.setHook(null);
				
				String status = (String)retVal;
				boolean l = loading;
				
				loading = true;
				dataSet.enableDataSetEvents(false);
				// Updates are turned on only for the length of this block so the read-only set
				// accepts the PYG_STATUS edits, and turned off again in the finally block.
				dataSet.setEnableUpdate(true);
				
				try {
					if (rr != null) {
						try {
							for (int i = 0; i < rr.length; ++i) {
								dataSet
										.goToInternalRow(rr[i]);
								dataSet.setString("PYG_STATUS", status);
								dataSet.post();
							}
						} finally {
							dataSet.goToInternalRow(r);
						}
					} else {
						dataSet.setString("PYG_STATUS", status);
						dataSet.post();
					}
				} finally {
					// Merging right after the posts keeps the local status edits from being left
					// as pending changes of the data set.
					dataSet.mergeChanges(true);
					dataSet.setEnableUpdate(false);
					dataSet.enableDataSetEvents(true);
					loading = l;
				}
				
				// Refreshes the status display and action enablement after the new PYG_STATUS
				// values are in place.
				showStatus();
				
				JOptionPane
						.showMessageDialog(PaymentGatewayLogFrame.this,
								DataModel.getDefault().getSentence("MSG_DONE"),
								title, JOptionPane.INFORMATION_MESSAGE);					
			}
		});
		
		worker.start();
	}
	
	/**
	 * A failure while building the components is printed, and pack still runs, so the frame can be
	 * sized even if part of its setup failed.
	 */
	public PaymentGatewayLogFrame() {
		try {
			initializeComponents();
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		pack();
	}
	
	/**
	 * Defines the columns of the log list, adds the toolbar buttons and builds a footer with two
	 * running totals. Id and code columns are hidden, and each pick-list column fills its display
	 * value by matching the row's id or code against the matching lookup set.
	 */
	private void initializeComponents() throws Exception {
		payModeSet = new StorageDataSet();
		currencySet = new StorageDataSet();
		docTypeSet = new StorageDataSet();
		pygOpSet = new StorageDataSet();
		pygStatusSet = new StorageDataSet();
		Column column;
		column = new Column();
		column.setModel("PYG_LOG.UNIT_ID");
		column.setVisible(0);
		Column column1 = column;
		column = new Column();
		column.setModel("SYS_UNIT.UNIT_CODE");
		Column column2 = column;
		column = new Column();
		column.setModel("SYS_UNIT.UNIT_NAME");
		Column column3 = column;
		column = new Column();
		column.setModel("PYG_LOG.PYG_LOG_ID");
		Column column4 = column;
		column = new Column();
		column.setModel("PYG_LOG.PAY_MODE_ID");
		column.setVisible(0);
		Column column5 = column;
		column = new Column();
		column.setModel("PAY_MODE.PAY_MODE_NAME");
		// Pick list: PAY_MODE_ID in payModeSet is matched to the row's PAY_MODE_ID, and
		// PAY_MODE_NAME is shown.
		column.setPickList(new PickListDescriptor(payModeSet, new String[] {
				"PAY_MODE_ID" }, new String[] { "PAY_MODE_NAME" },
				new String[] { "PAY_MODE_ID" }, "PAY_MODE_NAME", true));
		Column column6 = column;
		column = new Column();
		column.setModel("PYG_LOG.PYG_OP");
		column.setVisible(0);
		Column column7 = column;
		column = new Column();
		column.setModel("SYS_CODE_DESC.PYG_OP_DESC");
		// The operation, document type and status descriptions all match the CODE column of a
		// system-code set to the row's code column and show DESCRIPTION.
		column.setPickList(new PickListDescriptor(pygOpSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PYG_OP" }, "DESCRIPTION", true));
		Column column8 = column;
		column = new Column();
		column.setModel("PYG_LOG.CARD_NUM");
		Column column9 = column;
		column = new Column();
		column.setModel("PYG_LOG.CURR_ID");
		column.setVisible(0);
		Column column10 = column;
		column = new Column();
		column.setModel("CURR_TYPE.CURR_NAME");
		column.setPickList(new PickListDescriptor(currencySet, new String[] { "CURR_ID" },
				new String[] { "CURR_NAME" }, new String[] { "CURR_ID" }, "CURR_NAME", true));
		Column column11 = column;
		column = new Column();
		column.setModel("PYG_LOG.ORG_PAY_VAL");
		Column column12 = column;
		column = new Column();
		column.setModel("PYG_LOG.EXCH_RATE");
		Column column13 = column;
		column = new Column();
		column.setModel("PYG_LOG.PAY_VAL");
		Column column14 = column;
		column = new Column();
		column.setModel("PYG_LOG.REF_NUM");
		Column column15 = column;
		column = new Column();
		column.setModel("PYG_LOG.SWF_NUM");
		Column column16 = column;
		column = new Column();
		column.setModel("PYG_LOG.ORG_REF_NUM");
		Column column17 = column;
		column = new Column();
		column.setModel("PYG_LOG.DOC_TYPE");
		column.setVisible(0);
		Column column18 = column;
		column = new Column();
		column.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
		column.setPickList(new PickListDescriptor(docTypeSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
		Column column19 = column;
		column = new Column();
		column.setModel("PYG_LOG.DOC_UNIT_ID");
		column.setVisible(0);
		Column column20 = column;
		column = new Column();
		column.setModel("DOC_UNIT.DOC_UNIT_CODE");
		Column column21 = column;
		column = new Column();
		column.setModel("DOC_UNIT.DOC_UNIT_NAME");
		Column column22 = column;
		column = new Column();
		column.setModel("PYG_LOG.DOC_NUM");
		Column column23 = column;
		column = new Column();
		column.setModel("PYG_LOG.SHOP_ID");
		column.setVisible(0);
		Column column24 = column;
		column = new Column();
		column.setVisible(0);
		column.setModel("SHOP.SHOP_CODE");
		Column column25 = column;
		column = new Column();
		column.setModel("SHOP.SHOP_NUM");
		Column column26 = column;
		column = new Column();
		column.setModel("SHOP.SHOP_NAME");
		Column column27 = column;
		column = new Column();
		column.setModel("PYG_LOG.MACH_ID");
		column.setVisible(0);
		Column column28 = column;
		column = new Column();
		column.setModel("SYS_MACHINE.MACH_NAME");
		Column column29 = column;
		column = new Column();
		column.setVisible(0);
		column.setModel("PYG_LOG.CUST_ID");
		Column column30 = column;
		column = new Column();
		column.setVisible(0);
		column.setModel("PYG_LOG.CUST_OWNER_ID");
		Column column31 = column;
		column = new Column();
		column.setVisible(0);
		column.setModel("CUST.CUST_CODE");
		Column column32 = column;
		column = new Column();
		column.setModel("CUST.CUST_NUM");
		Column column33 = column;
		column = new Column();
		column.setModel("CUST.CUST_NAME");
		Column column34 = column;
		column = new Column();
		column.setModel("PYG_LOG.OP_ENT");
		Column column35 = column;
		column = new Column();
		column.setModel("PYG_LOG.RSP_TIME");
		Column column36 = column;
		column = new Column();
		column.setModel("PYG_LOG.REQ_DATA");
		Column column37 = column;
		column = new Column();
		column.setModel("PYG_LOG.RSP_DATA");
		Column column38 = column;
		column = new Column();
		column.setModel("PYG_LOG.RTN_CODE");
		Column column39 = column;
		column = new Column();
		column.setModel("PYG_LOG.RTN_MSG");
		Column column40 = column;
		column = new Column();
		column.setModel("PYG_LOG.OPR_ID");
		Column column41 = column;
		column = new Column();
		column.setModel("OPR.OPR_CODE");
		Column column42 = column;
		column = new Column();
		column.setModel("OPR.OPR_NAME");
		Column column43 = column;
		column = new Column();
		column.setModel("PYG_LOG.OP_TIME");
		Column column44 = column;
		column = new Column();
		column.setModel("PYG_LOG.PYG_STATUS");
		column.setVisible(0);
		Column column45 = column;
		column = new Column();
		column.setModel("SYS_CODE_DESC.PYG_STATUS_DESC");
		column.setPickList(new PickListDescriptor(pygStatusSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PYG_STATUS" }, "DESCRIPTION", true));
		Column column46 = column;
		column = new Column();
		column.setModel("PYG_LOG.REMARKS");
		Column column47 = column;
		column = new Column();
		column.setModel("PYG_LOG.EXT_FLD_1");
		Column column48 = column;
		column = new Column();
		column.setModel("PYG_LOG.EXT_FLD_2");
		Column column49 = column;
		column = new Column();
		column.setModel("PYG_LOG.EXT_FLD_3");
		Column column50 = column;
		column = new Column();
		column.setModel("PYG_LOG.ORG_PAY_VAL");
		column.setColumnName("ORG_PAY_VAL_SUM");
		column.setCalcType(2);
		// With no grouping columns, the aggregate sums ORG_PAY_VAL over every row in the set;
		// PAY_VAL_SUM below does the same for PAY_VAL. The footer labels bind to these two
		// columns.
		column.setAgg(new AggDescriptor(null, "ORG_PAY_VAL", new SumAggOperator()));
		Column column51 = column;
		column = new Column();
		column.setModel("PYG_LOG.PAY_VAL");
		column.setColumnName("PAY_VAL_SUM");
		column.setCalcType(2);
		column.setAgg(new AggDescriptor(null, "PAY_VAL", new SumAggOperator()));
		Column column52 = column;
		// Column order sets the list order: RSP_TIME (column36) comes after RTN_MSG (column40),
		// not after OP_ENT, and the two sum columns come last.
		dataSet.setColumns(new Column[] { column1, column2, column3, column4, column5, column6, column7, column8, column9, column10, 
				column11, column12, column13, column14, column15, column16, column17, column18, column19, column20, 
				column21, column22, column23, column24, column25, column26, column27, column28, column29, column30,
				column31, column32, column33, column34, column35, column37, column38, column39, column40, column36, 
				column41, column42, column43, column44, column45, column46, column47, column48, column49, column50, 
				column51, column52 });
		dataSet.open();
		setTitle(DataModel.getDefault().getCaption("PYG_LOG"));
		// Sizes the list area from row height, for example a 20-pixel row gives 800 by 360 pixels.
		listTablePane.setPreferredSize(new java.awt.Dimension(
				listTable.getRowHeight() * 40,
				listTable.getRowHeight() * 18));
		closeButton = new javax.swing.JButton();
		closeButton.setAction(closeAction);
		// Clearing the text after setAction leaves each button with only the action's icon; the
		// caption remains as the tooltip.
		closeButton.setText("");
		mainToolBar.add(closeButton);
		reopenButton = new javax.swing.JButton();
		reopenButton.setAction(reopenAction);
		reopenButton.setText("");
		mainToolBar.add(reopenButton);
		mainToolBar.addSeparator();
		executeButton = new javax.swing.JButton();
		executeButton.setAction(executeAction);
		executeButton.setText("");
		mainToolBar.add(executeButton);
		
		java.awt.GridBagLayout gbl = new java.awt.GridBagLayout();
		
		// Columns 0, 3 and 6 are 5-pixel gaps; the labels and sums take columns 1-2 and 4-5.
		gbl.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		footerExtendedPanel.setLayout(gbl);
		
		orgPayValLabel = new javax.swing.JLabel();
		orgPayValLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), new Object[] { DataModel.getDefault()
				.getCaption("PYG_LOG.ORG_PAY_VAL") }));
		footerExtendedPanel.add(orgPayValLabel,
				new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE, new java.awt.Insets(
								0, 0, 0, 0), 0, 0));
		
		orgPayValSumLabel = new com.borland.dbswing.JdbLabel();
		orgPayValSumLabel.setText("0");
		orgPayValSumLabel.setDataSet(dataSet);
		orgPayValSumLabel.setColumnName("ORG_PAY_VAL_SUM");
		footerExtendedPanel.add(orgPayValSumLabel,
				new java.awt.GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE, new java.awt.Insets(
								0, 0, 0, 0), 0, 0));
		
		payValLabel = new javax.swing.JLabel();
		payValLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), new Object[] { DataModel.getDefault()
				.getCaption("PYG_LOG.PAY_VAL") }));
		footerExtendedPanel.add(payValLabel,
				new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE, new java.awt.Insets(
								0, 0, 0, 0), 0, 0));
		
		payValSumLabel = new com.borland.dbswing.JdbLabel();
		payValSumLabel.setText("0");
		payValSumLabel.setDataSet(dataSet);
		payValSumLabel.setColumnName("PAY_VAL_SUM");
		footerExtendedPanel.add(payValSumLabel,
				new java.awt.GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE, new java.awt.Insets(
								0, 0, 0, 0), 0, 0));
		
		spacerPanel = new javax.swing.JPanel();
		// The spacer in the last column is the only component with horizontal weight, so it takes
		// up all extra width and keeps the totals at the left.
		footerExtendedPanel.add(spacerPanel,
				new java.awt.GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE, new java.awt.Insets(
								0, 0, 0, 0), 0, 0));
		// Multiple selection lets close and reopen act on several rows at once.
		listTable
				.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		newButton.setVisible(false);
		saveButton.setVisible(false);
		deleteButton.setVisible(false);
		cancelButton.setVisible(false);

		// Hides the toolbar component just after the cancel button, together with the hidden edit
		// buttons.
		mainToolBar.getComponentAtIndex(
				mainToolBar.getComponentIndex(cancelButton) + 1)
				.setVisible(false);
	}
	
	/**
	 * Sets the entity class and key columns, then fetches the lookup record sets. The array order
	 * must match the indices read in prepared.
	 */
	protected Object prepareData() throws Exception {
		entityClass = PaymentGatewayLog.class;
		keyColumns = new String[] { "UNIT_ID", "PYG_LOG_ID" };
		
		RecordSet[] result = new RecordSet[5];
		
		result[0] = PaymentModeHelper.getRecordSet();
		result[1] = CurrencyHelper.getRecordSet();
		result[2] = SysCodeHelper.getRecordSet("DOC_TYPE");
		result[3] = SysCodeHelper.getRecordSet("PYG_OP");
		result[4] = SysCodeHelper.getRecordSet("PYG_STATUS");
		
		try {
			// If the parameter is missing or not a number, the exception is printed and
			// defaultDays stays -1, so initializeFilter sets no default date range.
			defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Loads each record set from prepareData into its lookup set; index 0 is pay modes, 1
	 * currencies, then document types, operations and statuses.
	 */
	protected void prepared(Object data) {
		RecordSet[] result = (RecordSet[]) data;
		
		DataSetHelper.loadFromRecordSet(payModeSet, result[0]);
		DataSetHelper.loadFromRecordSet(currencySet, result[1]);
		DataSetHelper.loadFromRecordSet(docTypeSet, result[2]);
		DataSetHelper.loadFromRecordSet(pygOpSet, result[3]);
		DataSetHelper.loadFromRecordSet(pygStatusSet, result[4]);
	}
	
	/**
	 * Only viewing is checked, against an unknown unit id. Insert, modify and delete are fixed at
	 * false; close and reopen rights are checked per row in showRowStatus.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder errMsg = new VariantHolder();
		
		canView = SysUserPaHelper.validate((BigDecimal)null, "PAYMENT_GATEWAY_LOG_VIEW", Global.UNKNOWN_ID,
				errMsg);
		canInsert = false;
		canModify = false;
		canDelete = false;
	}
	
	/**
	 * Adds selection dialogs to the unit, document unit and operator conditions. Unit conditions
	 * take UNIT_CODE from the unit dialog, and the operator condition takes PRSNL_CODE from the
	 * personnel dialog.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(
				conditionItems,
				new String[] { "UNIT_CODE", "DOC_UNIT_CODE", "OPR_CODE" },
				new ConditionValuePickable() {
					public boolean pick(ConditionItem conditionItem, VariantHolder<Object> value) {
						Object v0 = null;
						RecordSet rs;
						
						if (conditionItem.name.equals("UNIT_CODE")
								|| conditionItem.name.equals("DOC_UNIT_CODE")) {
							if ((rs = SysUnitSelectDialog.select(
									PaymentGatewayLogFrame.this, "CM", (BigDecimal) null,
									true, true)) != null) {
								// Several picks give a String array of codes, one pick gives a
								// single String; for example, choosing units A and B sets
								// {"A","B"}.
								if (rs.recordCount() > 1) {
									v0 = new String[rs.recordCount()];
									
									for (int i = 0; i < rs.recordCount(); ++i) {
										((String[]) v0)[i] = rs.getRecord(i)
												.getField("UNIT_CODE")
												.getString();
									}
								} else {
									v0 = rs.getRecord(0).getField("UNIT_CODE")
											.getString();
								}
							}
						} else if (conditionItem.name.equals("OPR_CODE")) {
							if ((rs = SysPersonnelSelectDialog.select(
									PaymentGatewayLogFrame.this, "US",
									(BigDecimal) null, true, true)) != null) {
								if (rs.recordCount() > 1) {
									v0 = new String[rs.recordCount()];
									
									for (int i = 0; i < rs.recordCount(); ++i) {
										((String[]) v0)[i] = rs.getRecord(i)
												.getField("PRSNL_CODE")
												.getString();
									}
								} else {
									v0 = rs.getRecord(0).getField("PRSNL_CODE")
											.getString();
								}
							}
						}
						
						// When the dialog is cancelled (null result), value is left unchanged and
						// false is returned.
						if (v0 != null) {
							value.value = v0;
						}
						
						return v0 != null;
					}
				});
	}
	
	/**
	 * Fills the OP_TIME range, for each of its columns that the filter key has, when defaultDays
	 * is positive. With defaultDays 7, TO_DATE is now and FROM_DATE is the same moment 7 days
	 * earlier.
	 */
	protected void initializeFilter(DataSet key) {
		if (defaultDays > 0) {
			Calendar cal = Calendar.getInstance();
			String colName = "OP_TIME#TO_DATE";
			
			if (key.hasColumn(colName) != null) {
				key.setTimestamp(colName, new Timestamp(cal.getTimeInMillis()));
			}
			
			colName = "OP_TIME#FROM_DATE";
			
			if (key.hasColumn(colName) != null) {
				// The calendar is moved back only after TO_DATE has been set from it, so both ends
				// come from one reading of the clock.
				cal.add(Calendar.DAY_OF_MONTH, -defaultDays);
				key.setTimestamp(colName, new Timestamp(cal.getTimeInMillis()));
			}
		}
	}

	/**
	 * Number of days before now for the default OP_TIME filter; -1 until prepareData reads the
	 * parameter, and no default range is set while it is not positive.
	 */
	private int defaultDays = -1;
	
	private javax.swing.JButton executeButton;
	private javax.swing.JLabel orgPayValLabel;

	private com.borland.dbswing.JdbLabel orgPayValSumLabel;

	private javax.swing.JLabel payValLabel;

	private com.borland.dbswing.JdbLabel payValSumLabel;
	private javax.swing.JPanel spacerPanel;
	
	/**
	 * Recomputes which actions are enabled from the selected rows. With several rows selected,
	 * execute stays disabled. Close is enabled only if every row is "PG" and the user holds the
	 * close privilege for that row's unit, and reopen likewise needs "CL" on every row. For
	 * example, two "PG" rows and one "CL" row disable both.
	 */
	protected void showRowStatus() {
		super.showRowStatus();
		
		boolean closeActionEnabled= false;
		boolean reopenActionEnabled = false;
		boolean executeActionEnabled = false;
		VariantHolder errMsg = new VariantHolder();
		
		if (listTable.getSelectedRowCount() > 1) {
			boolean l = loading;
			loading = true;
			dataSet.enableDataSetEvents(false);
			
			// The view row is saved and restored around the loop so that checking the selection
			// does not move the user's current row.
			int r = dataSet.getRow();
			
			try {
				closeActionEnabled = true;
				reopenActionEnabled = true;
				
				for (int row : listTable.getSelectedRows()) {
					dataSet.goToRow(row);
					
					boolean pg = dataSet.getString("PYG_STATUS").equals("PG");
					boolean cl = dataSet.getString("PYG_STATUS").equals("CL");
					
					// The && chain stops calling validate once the flag is false, so privilege
					// checks end at the first row that fails.
					closeActionEnabled = closeActionEnabled && pg && SysUserPaHelper.validate((BigDecimal) null,
							"PAYMENT_GATEWAY_LOG_CLOSE", dataSet.getBigDecimal("UNIT_ID"), errMsg);
					reopenActionEnabled = reopenActionEnabled && cl && SysUserPaHelper.validate((BigDecimal) null,
							"PAYMENT_GATEWAY_LOG_REOPEN", dataSet.getBigDecimal("UNIT_ID"), errMsg);
				}
			} finally {
				dataSet.goToRow(r);
				dataSet.enableDataSetEvents(true);
				loading = l;
			}
		} else {
			// A single row enables execute only for a "PY" operation whose status is "PG", "FL" or
			// "SC"; close and reopen follow the same status and privilege rules as above.
			boolean isPayOp = dataSet.getString("PYG_OP").equals("PY");
			boolean pg = dataSet.getString("PYG_STATUS").equals("PG");
			boolean fl = dataSet.getString("PYG_STATUS").equals("FL");
			boolean sc = dataSet.getString("PYG_STATUS").equals("SC");
			boolean cl = dataSet.getString("PYG_STATUS").equals("CL");
			
			closeActionEnabled = pg && SysUserPaHelper.validate((BigDecimal) null,
					"PAYMENT_GATEWAY_LOG_CLOSE", dataSet.getBigDecimal("UNIT_ID"), errMsg);
			reopenActionEnabled = cl && SysUserPaHelper.validate((BigDecimal) null,
					"PAYMENT_GATEWAY_LOG_REOPEN", dataSet.getBigDecimal("UNIT_ID"), errMsg);
			executeActionEnabled = isPayOp && (pg || fl || sc);
		}
		
		closeAction.setEnabled(closeActionEnabled);
		reopenAction.setEnabled(reopenActionEnabled);
		executeAction.setEnabled(executeActionEnabled);
	}

	/**
	 * After the base status update, all three actions are disabled when the list is empty, because
	 * showRowStatus reads fields of a current row.
	 */
	protected void showStatus() {
		super.showStatus();
		
		if (dataSet.isEmpty()) {
			closeAction.setEnabled(false);
			reopenAction.setEnabled(false);
			executeAction.setEnabled(false);
		}
	}

	/**
	 * Toolbar action that closes the selected rows via executeStatusChange; its icon is loaded
	 * from the classpath only outside design time.
	 */
	private class CloseAction extends AbstractAction {
		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"),
					null);

			if (!java.beans.Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/"
										+ "resources/buttons/stop.png")));
			}

			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			executeStatusChange(closeAction);
		}
	}
	
	/**
	 * Toolbar action that sets the selected rows back to "PG" through the server's reopen method;
	 * its name and tooltip use different captions.
	 */
	private class ReopenAction extends AbstractAction {
		public ReopenAction() {
			super(DataModel.getDefault().getCaption("RECHECK"),
					null);

			if (!java.beans.Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/"
										+ "resources/buttons/start.png")));
			}

			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"REUSE"));
		}

		public void actionPerformed(ActionEvent e) {
			executeStatusChange(reopenAction);
		}
	}
	
	private class ExecuteAction extends AbstractAction {
		public ExecuteAction() {
			super(DataModel.getDefault().getCaption("RUN"),
					null);

			if (!java.beans.Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/"
										+ "resources/buttons/run.png")));
			}

			putValue("ShortDescription", DataModel.getDefault().getCaption(
					"RUN"));
		}

		/**
		 * Works on the current row only, even when several rows are selected.
		 */
		public void actionPerformed(ActionEvent e) {
			if (dataSet.isEmpty() || listTable.getSelectedRowCount() == 0)
				return;
			
			String payModeCode = "";
			
			{
				BigDecimal payModeId = dataSet.getBigDecimal("PAY_MODE_ID");
				// Looks up the row's pay mode in payModeSet to get PAY_MODE_CODE; if no row
				// matches, an error is shown and no dialog opens.
				DataRow dr = new DataRow(payModeSet, "PAY_MODE_ID");
				dr.setBigDecimal("PAY_MODE_ID", payModeId);
	
				if (payModeSet.locate(dr, Locate.FIRST)) {
					payModeCode = payModeSet.getString("PAY_MODE_CODE");
				} else {
					JOptionPane.showMessageDialog(PaymentGatewayLogFrame.this,
							"PAY_MODE_CODE IS NULL", getTitle(),
							JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			
			// Passes the current row's key, amount, pay mode and reference numbers to the query
			// dialog in a map.
			HashMap map = new HashMap();
			
			map.put("UNIT_ID", dataSet.getBigDecimal("UNIT_ID"));
			map.put("PYG_LOG_ID", dataSet.getBigDecimal("PYG_LOG_ID"));
			map.put("PAY_VAL", dataSet.getBigDecimal("PAY_VAL"));
			map.put("PAY_MODE_ID", dataSet.getBigDecimal("PAY_MODE_ID"));
			map.put("PAY_MODE_CODE", payModeCode);
			map.put("REF_NUM", dataSet.getString("REF_NUM"));
			map.put("SWF_NUM", dataSet.getString("SWF_NUM"));
			map.put("PYG_STATUS", dataSet.getString("PYG_STATUS"));
			
			if (MisPosPayQueryDialog.show(PaymentGatewayLogFrame.this, map)) {
				// When the dialog returns true, SWF_NUM is read back from the same map and written
				// to the row.
				String swfNum = (String)map.get("SWF_NUM");

				boolean l = loading;
				loading = true;
				// The earlier enableUpdate setting is saved and restored, so the set returns to
				// whatever state it had before the edit.
				boolean eu = dataSet.isEnableUpdate();

				dataSet.enableDataSetEvents(false);
				dataSet.setEnableUpdate(true);
				
				try {
					dataSet.setString("SWF_NUM", swfNum);
					// The row is marked "SC" locally; mergeChanges is called before post here,
					// whereas executeStatusChange calls it after post.
					dataSet.setString("PYG_STATUS", "SC");
					dataSet.mergeChanges(false);
					dataSet.post();
				} finally {
					dataSet.setEnableUpdate(eu);
					dataSet.enableDataSetEvents(true);
					loading = l;
				}
				
				// Refreshes action enablement; a "PY" row now at "SC" keeps execute enabled.
				showRowStatus();
			}
		}
	}
}
