/*
 * Swing frame for maintaining cash register records on top of SingleDataSetFrame, with a toolbar
 * toggle that switches between the user's own unit scope and a global scope. The constructor reads
 * the RETAIL.AD attribute and then builds the columns. prepareData fetches the BOOLEAN code set
 * and, when ads are enabled, the ad schedule list; prepared loads both into the pick-list
 * datasets. The toggle state chooses the remote list/flush methods, which shop column is shown and
 * required, and which insert/modify/delete flags apply. Column change listeners resolve typed
 * machine and shop values through remote calls and fill the dependent columns.
 */
package com.jalratro.crosslink.retail.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.retail.ad.intf.AdSchedule;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AttributeChecker;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysMachineFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysMachine;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

public class CashRegisterFrame extends SingleDataSetFrame {
	/**
	 * Backs the ADS_NAME pick list; it is filled only when adEnabled is true, otherwise it stays
	 * empty.
	 */
	private StorageDataSet adDataSet;
	/**
	 * Backs the ACTIVE_DESC pick list with the rows of the BOOLEAN system code set.
	 */
	private StorageDataSet booleanDataSet;
	/**
	 * Selected means global scope; listEntity, validateData, flushEntity and ScopeAction all
	 * branch on its state.
	 */
	private JToggleButton scopeToggleButton;

	/**
	 * Set in checkPrivileges; prepared uses it to enable or disable the toggle, and ScopeAction
	 * refuses to switch to global scope without it.
	 */
	private boolean globalViewAllowed = false;

	/**
	 * This and the next two global flags are copied into canInsert, canModify and canDelete when
	 * the toggle is selected.
	 */
	private boolean globalInsertAllowed = false;

	private boolean globalModifyAllowed = false;

	private boolean globalDeleteAllowed = false;

	/**
	 * This and the next two unit flags hold the unit-scope privileges so ScopeAction can restore
	 * them after the global flags were swapped in.
	 */
	private boolean unitInsertAllowed = false;

	private boolean unitModifyAllowed = false;

	private boolean unitDeleteAllowed = false;

	/**
	 * Starts true but is overwritten in the constructor before any column is built.
	 */
	private boolean adEnabled = true;

	/**
	 * Created during field initialisation, so it exists before buildColumns attaches it to the
	 * toggle button.
	 */
	private ScopeAction scopeAction = new ScopeAction();

	public CashRegisterFrame() {
		super();

		// Must be read before buildColumns, which decides from it whether ADS_NAME gets a pick
		// list or is hidden.
		adEnabled = AttributeChecker.isEnabled("RETAIL.AD");

		// A failure while building columns is only printed; the frame is still packed and shown
		// with whatever was set up.
		try {
			this.buildColumns();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.pack();
	}

	private void buildColumns() throws Exception {
		this.adDataSet = new StorageDataSet();
		this.booleanDataSet = new StorageDataSet();

		// Custom-editable columns get a picker button through the custom edit listener, while the
		// change listener resolves a typed value into related columns.
		Column cashRegIdColumn = new Column();
		cashRegIdColumn.setModel("CASH_REG.CASH_REG_ID");
		cashRegIdColumn.setHeaderForeground(SystemColor.activeCaption);
		cashRegIdColumn.setCustomEditable(true);
		cashRegIdColumn
				.addColumnCustomEditListener(new CashRegisterFrame.DataSetCashRegIdColumnCustomEditListener());
		cashRegIdColumn
				.addColumnChangeListener(new CashRegisterFrame.DataSetCashRegIdColumnChangeListener());

		Column cashRegNameColumn = new Column();
		cashRegNameColumn.setModel("CASH_REG.CASH_REG_NAME");

		Column shopIdColumn = new Column();
		shopIdColumn.setModel("CASH_REG.SHOP_ID");
		// setVisible(0) hides a column; the id columns are kept in the row but not shown.
		shopIdColumn.setVisible(0);

		Column shopNumColumn = new Column();
		shopNumColumn.setModel("SHOP.SHOP_NUM");
		shopNumColumn.setHeaderForeground(SystemColor.activeCaption);
		shopNumColumn.setCustomEditable(true);
		shopNumColumn
				.addColumnCustomEditListener(new CashRegisterFrame.DataSetShopNumColumnCustomEditListener());
		shopNumColumn
				.addColumnChangeListener(new CashRegisterFrame.DataSetShopNumColumnChangeListener());

		Column shopCodeColumn = new Column();
		shopCodeColumn.setModel("SHOP.SHOP_CODE");
		shopCodeColumn.setHeaderForeground(SystemColor.activeCaption);
		shopCodeColumn.setCustomEditable(true);
		shopCodeColumn
				.addColumnCustomEditListener(new CashRegisterFrame.DataSetShopCodeColumnCustomEditListener());
		shopCodeColumn
				.addColumnChangeListener(new CashRegisterFrame.DataSetShopCodeColumnChangeListener());

		Column shopNameColumn = new Column();
		shopNameColumn.setModel("SHOP.SHOP_NAME");
		shopNameColumn.setEditable(false);

		Column locationColumn = new Column();
		locationColumn.setModel("CASH_REG.LOCATION");

		Column descriptionColumn = new Column();
		descriptionColumn.setModel("CASH_REG.DESCRIPTION");

		Column adsIdColumn = new Column();
		adsIdColumn.setModel("CASH_REG.ADS_ID");
		adsIdColumn.setVisible(0);

		Column adsNameColumn = new Column();
		adsNameColumn.setModel("ADS.ADS_NAME");
		if (this.adEnabled) {
			// Choosing a name copies the matching ADS_ID from adDataSet into this row's ADS_ID
			// column; the last flag set to true is passed to the descriptor along with it.
			adsNameColumn.setPickList(new PickListDescriptor(this.adDataSet,
					new String[] { "ADS_ID" }, new String[] { "ADS_NAME" },
					new String[] { "ADS_ID" }, "ADS_NAME", true));
		} else {
			adsNameColumn.setVisible(0);
		}

		Column activeColumn = new Column();
		activeColumn.setModel("CASH_REG.ACTIVE");
		activeColumn.setVisible(0);

		Column activeDescColumn = new Column();
		activeDescColumn.setHeaderForeground(SystemColor.activeCaption);
		activeDescColumn.setModel("SYS_CODE_DESC.ACTIVE_DESC");
		// The displayed DESCRIPTION comes from booleanDataSet and its CODE is written into the
		// row's ACTIVE column.
		activeDescColumn.setPickList(new PickListDescriptor(
				this.booleanDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "ACTIVE" }, "DESCRIPTION", true));

		Column oprIdColumn = new Column();
		oprIdColumn.setModel("CASH_REG.OPR_ID");
		oprIdColumn.setVisible(0);

		Column oprNumColumn = new Column();
		oprNumColumn.setModel("OPR.OPR_NUM");
		oprNumColumn.setEditable(false);

		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");
		oprNameColumn.setEditable(false);

		Column updTimeColumn = new Column();
		updTimeColumn.setModel("CASH_REG.UPD_TIME");
		updTimeColumn.setEditable(false);

		// The order of this array is the column order of the list table.
		this.dataSet.setColumns(new Column[] { cashRegIdColumn,
				cashRegNameColumn, shopIdColumn, shopNumColumn, shopCodeColumn,
				shopNameColumn, locationColumn, descriptionColumn,
				adsIdColumn, adsNameColumn, activeColumn, activeDescColumn,
				oprIdColumn, oprNumColumn, oprNameColumn, updTimeColumn });

		this.setTitle(DataModel.getDefault().getCaption("CASH_REG"));
		// The preferred size is 30 row heights wide and 15 tall; with 16-pixel rows that gives 480
		// by 240.
		this.listPanel.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 30, this.listTable.getRowHeight() * 15));

		this.mainToolBar.addSeparator();
		this.scopeToggleButton = new JToggleButton();
		this.scopeToggleButton.setAction(this.scopeAction);
		// The text set by the action is cleared so the button shows only the icon.
		this.scopeToggleButton.setText("");
		this.mainToolBar.add(this.scopeToggleButton);
	}

	protected Object listEntity(Object context) throws Exception {
		VariantHolder list = new VariantHolder();
		list.value = new TransientRecordSet();
		VariantHolder errorMessage = new VariantHolder();

		// A fresh remote stub is made on each call from the current consumer session.
		CashRegister holdCashReg = new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(CashRegister.class);

		boolean status;
		// Global scope uses listAll, unit scope uses list; both fill list.value with the result
		// set.
		if (this.scopeToggleButton.isSelected())
			status = holdCashReg.listAll(context, list, errorMessage);
		else {
			status = holdCashReg.list(context, list, errorMessage);
		}

		if (status) {
			return list.value;
		}

		// On a false status, the server's message is raised as a RemoteException and nothing is
		// returned.
		throw new RemoteException((String) errorMessage.value);
	}

	protected Object prepareData() throws Exception {
		// The entity class and key column are set here so the base frame knows what to flush and
		// how to identify rows.
		this.entityClass = CashRegister.class;
		this.keyColumns = new String[] { "CASH_REG_ID" };
		VariantHolder shopList = new VariantHolder();
		shopList.value = new TransientRecordSet[2];
		((TransientRecordSet[]) shopList.value)[1] = new TransientRecordSet();
		VariantHolder errorMessage = new VariantHolder();

		// con[0] holds the boolean codes and con[1] the ad list; con[1] stays null when ads are
		// disabled, which prepared relies on.
		Object[] con = new Object[2];
		con[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		if (this.adEnabled) {
			AdSchedule adSchedule = new RMIProxy(Consumer
					.getDefaultConsumer().getSession()).newStub(AdSchedule.class);
			shopList.value = new TransientRecordSet();
			// The ad schedules are listed with no context; a false return turns the server message
			// into a RemoteException.
			if (!adSchedule.list(null, shopList, errorMessage)) {
				throw new RemoteException((String) errorMessage.value);
			}
			RecordSet adList = new TransientRecordSet();
			adList = (RecordSet) shopList.value;
			// Blank entry so no ad schedule can be picked
			Record emtpyRec = adList.append();
			emtpyRec.getField("ADS_NAME").setString(null);
			emtpyRec.getField("ADS_ID").setString(null);
			adList.post();
			// The ad list, including the appended blank record, becomes the second element for
			// prepared.
			con[1] = adList;
		}
		return con;
	}

	protected void prepared(Object conList) {
		Object[] con = (Object[]) conList;
		if (this.adEnabled) {
			// Only loaded when ads are enabled, matching prepareData, which leaves con[1] null
			// otherwise.
			DataSetHelper.loadFromRecordSet(this.adDataSet, (RecordSet) con[1]);
		}
		DataSetHelper.loadFromRecordSet(this.booleanDataSet, (RecordSet) con[0]);
		// The toggle and its action are enabled only with the global view privilege, so a user
		// without it stays in unit scope.
		if (!this.globalViewAllowed) {
			this.scopeToggleButton.setEnabled(false);
			this.scopeAction.setEnabled(false);
		} else {
			this.scopeToggleButton.setEnabled(true);
			this.scopeAction.setEnabled(true);
		}
		// SHOP_CODE starts hidden because the frame opens in unit scope, where SHOP_NUM is the
		// shop column.
		this.dataSet.getColumn("SHOP_CODE").setVisible(0);

		// These filter variables use the same unit types and privilege code that the shop number
		// picker passes to its dialog.
		this.dataSetFilterPanel.getVariables().put("UNIT_TYPE", "SS;SM");
		this.dataSetFilterPanel.getVariables().put("PRIV_CASH_REGISTER",
				"CASH_REGISTER_VIEW");
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder errMess = new VariantHolder();
		// Each call checks one privilege code for the current user; errMess is shared and only the
		// last message survives.
		this.canView = SysUserPaHelper.validate(null, "CASH_REGISTER_VIEW",
				Global.UNKNOWN_ID, errMess);

		this.canInsert = SysUserPaHelper.validate(null, "CASH_REGISTER_ADD",
				Global.UNKNOWN_ID, errMess);

		this.canModify = SysUserPaHelper.validate(null, "CASH_REGISTER_MODIFY",
				Global.UNKNOWN_ID, errMess);

		this.canDelete = SysUserPaHelper.validate(null, "CASH_REGISTER_DELETE",
				Global.UNKNOWN_ID, errMess);

		this.globalInsertAllowed = SysUserPaHelper.validate(null,
				"CASH_REGISTER_GLOBAL_ADD", Global.UNKNOWN_ID, errMess);

		this.globalModifyAllowed = SysUserPaHelper.validate(null,
				"CASH_REGISTER_GLOBAL_MODIFY", Global.UNKNOWN_ID, errMess);

		this.globalDeleteAllowed = SysUserPaHelper.validate(null,
				"CASH_REGISTER_GLOBAL_DELETE", Global.UNKNOWN_ID, errMess);

		this.globalViewAllowed = SysUserPaHelper.validate(null,
				"CASH_REGISTER_GLOBAL_VIEW", Global.UNKNOWN_ID, errMess);

		// The base flags are copied so ScopeAction can switch back to them after replacing them
		// with the global flags.
		this.unitInsertAllowed = this.canInsert;
		this.unitModifyAllowed = this.canModify;
		this.unitDeleteAllowed = this.canDelete;
	}

	protected void buildFilter() throws Exception {
		// The base tree is built first; then any CASH_REG_ID leaf whose value is "*" is replaced
		// with the MACHINE_ID environment value, so a filter of CASH_REG_ID = * becomes the
		// current machine's id.
		super.buildFilter();
		Iterator iterator;
		for (iterator = this.filterTree.getNodes().iterator(); iterator.hasNext();) {
			ConditionNode node = (ConditionNode) iterator.next();
			if (node instanceof ConditionLeafNode) {
				ConditionLeafNode cln = (ConditionLeafNode) node;
				if ((cln.name.equals("CASH_REG_ID"))
						&& (cln.getString().equals("*"))) {
					cln
							.setString((String) Consumer.getDefaultConsumer()
									.getEnv("MACHINE_ID"));
				}
			}
		}
	}

	protected void validateData(ReadWriteRow rowBuffer, ReadRow compareRow)
			throws Exception {
		// CASH_REG_ID is always required, whatever the scope.
		if (rowBuffer.getString("CASH_REG_ID").length() == 0){
			throw new ColumnRequiredException(
					rowBuffer.getColumn("CASH_REG_ID"), this.listTable);
		}
		// Unit scope requires SHOP_NUM and global scope requires SHOP_CODE, matching the column
		// that ScopeAction makes visible.
		if ((!this.scopeToggleButton.isSelected())
				&& (rowBuffer.getString("SHOP_NUM").length() == 0)) {
			throw new ColumnRequiredException(rowBuffer.getColumn("SHOP_NUM"),
					this.listTable);
		}
		if ((this.scopeToggleButton.isSelected())
				&& (rowBuffer.getString("SHOP_CODE").length() == 0)) {
			throw new ColumnRequiredException(rowBuffer.getColumn("SHOP_CODE"),
					this.listTable);
		}
		// An empty ACTIVE is defaulted to "T" rather than rejected.
		if (rowBuffer.getString("ACTIVE").length() == 0)
			rowBuffer.setString("ACTIVE", "T");
	}

	protected void prepareConditions() {
		// Binds one picker to the SHOP_NUM and OPR_NUM filter conditions; the picker branches on
		// the condition name.
		ConditionItemsHelper.bindPicker(
				this.conditionItems,
				new String[] { "SHOP_NUM", "OPR_NUM" },
				new ConditionValuePickable() {
					public boolean pick(ConditionItem item,
							VariantHolder<Object> value) {
						Object val = null;
						String fieldName = item.name;
						BigDecimal ownerId = (BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID");

						// A single selection yields one string, several yield a String array;
						// picking three shops gives a String[3] of UNIT_NUM values.
						if (fieldName.equals("SHOP_NUM")) {
							RecordSet rs = SysOwnerUnitSelectDialog.select(
									CashRegisterFrame.this, ownerId, "SH",
									null, true, true);
							if (rs != null) {
								if (rs.recordCount() > 1) {
									val = new String[rs.recordCount()];
									for (int i = 0; i < rs.recordCount(); i++) {
										((String[]) val)[i] = rs.getRecord(i)
												.getField("UNIT_NUM")
												.getString();
									}
								} else {
									val = rs.getRecord(0).getField("UNIT_NUM")
											.getString();
								}
							}
						} else if (item.name.equals("OPR_NUM")) {
							// Same single-or-array rule as the shop branch, but built from
							// PRSNL_NUM of the chosen personnel.
							RecordSet rs = SysOwnerPersonnelSelectDialog
									.select(CashRegisterFrame.this, ownerId,
											"US", null, true, false);
							if (rs != null) {
								if (rs.recordCount() > 1) {
									val = new String[rs.recordCount()];
									for (int i = 0; i < rs.recordCount(); i++) {
										((String[]) val)[i] = rs.getRecord(i)
												.getField("PRSNL_NUM")
												.getString();
									}
								} else {
									val = rs.getRecord(0).getField("PRSNL_NUM")
											.getString();
								}
							}
						}

						// When the dialog returns null, value is left unchanged and the picker
						// reports false.
						if (val != null) {
							value.value = val;
						}
						return val != null;
					}
				});
	}

	protected Object flushEntity(Object changes) throws Exception {
		VariantHolder keyList = new VariantHolder();
		VariantHolder errorMessage = new VariantHolder();

		CashRegister holdCashReg = new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(CashRegister.class);

		// Mirrors listEntity: unit scope flushes with flush, global scope with flushAll, and a
		// false return raises the server message.
		if (!this.scopeToggleButton.isSelected()) {
			if (!holdCashReg.flush(changes, keyList, errorMessage))
				throw new RemoteException((String) errorMessage.value);
		} else {
			if (!holdCashReg.flushAll(changes, keyList, errorMessage)) {
				throw new RemoteException((String) errorMessage.value);
			}
		}
		// The key list filled by the server is handed back to the base frame.
		return keyList.value;
	}

	private class DataSetCashRegIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// A blank entry is turned into an assigned null and no lookup is made.
			if (value.getString().trim().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
			} else {
				// Anything from '@' on is kept as a suffix of the machine id
				String machNum = value.getString();
				// Only the part before '@' is looked up; for "M01@2" machine "M01" is fetched, and
				// if its MACH_ID is "X" the column becomes "X@2".
				int pos = machNum.indexOf('@');
				if (pos >= 0) {
					machNum = machNum.substring(0, pos);
				}
				SysMachine machine = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(SysMachine.class);

				VariantHolder machineRecordSet = new VariantHolder();
				machineRecordSet.value = new TransientRecordSet();
				VariantHolder errorMessage = new VariantHolder();
				try {
					if (!machine.get(machNum, machineRecordSet, errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}

					Record rec = ((RecordSet) machineRecordSet.value)
							.getRecord(0);
					// The stored id comes from the machine record rather than the typed text, with
					// the '@' part added back unchanged.
					dataSet
							.setString("CASH_REG_ID", rec.getField("MACH_ID")
									.getString()
									+ (pos >= 0 ? value.getString().substring(pos)
											: ""));
					dataSet.setString("CASH_REG_NAME", rec.getField("MACH_NAME")
							.getString());
				} catch (Exception he1) {
					throw new DataAwareException(DataAwareException.INVALID_VALUE, he1.getMessage(),
							column, CashRegisterFrame.this.listTable);
				}
			}
		}
	}

	private class DataSetCashRegIdColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Opens the machine picker and returns the MACH_ID of the first chosen record;
			// returning null leaves the cell unchanged.
			SysMachineFrame frame = new SysMachineFrame();
			RecordSet selectedSet = frame.select(CashRegisterFrame.this, null,
					false, false);

			if (selectedSet != null) {
				Variant ret = new Variant(Variant.STRING);
				ret.setString(selectedSet.getRecord(0).getField("MACH_ID")
						.getString());
				return ret;
			}
			return null;
		}
	}

	private class DataSetShopCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// Clearing the shop code also clears SHOP_ID and SHOP_NAME so no stale shop stays
			// linked.
			if (value.getString().trim().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("SHOP_ID");
				dataSet.setAssignedNull("SHOP_NAME");
			} else {
				VariantHolder recordSet = new VariantHolder();
				// The lookup fills an array of four record sets; only index 0, the shop header, is
				// prepared and read here.
				RecordSet[] recordSetArray = new RecordSet[4];
				recordSetArray[0] = new TransientRecordSet();
				recordSet.value = recordSetArray;
				VariantHolder errorMessage = new VariantHolder();
				try {
					Shop shop = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Shop.class);

					// The first lookup resolves the typed code to a shop, whose id, trimmed code
					// and name are written into the row.
					if (!shop.get(value.getString(), recordSet, errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}

					Record shopHeadRec = ((RecordSet[]) recordSet.value)[0]
							.getRecord(0);
					dataSet.setBigDecimal("SHOP_ID", shopHeadRec.getField(
							"SHOP_ID").getNumber());
					dataSet.setString("SHOP_CODE", value.getString().trim());
					dataSet.setString("SHOP_NAME", shopHeadRec.getField(
							"SHOP_NAME").getString());

					recordSetArray = new RecordSet[4];
					recordSetArray[0] = new TransientRecordSet();
					recordSet.value = recordSetArray;
					// The second lookup fetches the shop by its id so its SHOP_TYPE can be
					// checked.
					if (!shop.get(shopHeadRec.getField("SHOP_ID").getNumber(),
							recordSet, errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}

					shopHeadRec = ((RecordSet[]) recordSet.value)[0]
							.getRecord(0);
					// Only shop types SS and ML pass; any other type raises MSG_DOC_IS_NOT_VALID
					// formatted with the SHOP caption and the entered value.
					if (!((shopHeadRec.getField("SHOP_TYPE").getString()
							.equals("SS")) || (shopHeadRec.getField("SHOP_TYPE")
							.getString().equals("ML")))) {
						throw new Exception(MessageFormat.format(DataModel
								.getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
								new Object[] {
										DataModel.getDefault().getCaption(
												"SHOP"), value.toString() }));
					}

				} catch (Exception he) {
					throw new DataAwareException(DataAwareException.INVALID_VALUE, he.getMessage(), column,
							CashRegisterFrame.this.listTable);
				}
			}
		}
	}

	private class DataSetShopCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Picks among units of type "SH" and returns the UNIT_CODE of the first selection, or
			// null on cancel.
			RecordSet selectedSet = SysUnitSelectDialog.select(
					CashRegisterFrame.this, "SH", null, false, true, null);

			if (selectedSet != null) {
				Variant ret = new Variant(Variant.STRING);
				ret.setString(selectedSet.getRecord(0).getField("UNIT_CODE")
						.getString());
				return ret;
			}
			return null;
		}
	}

	private class DataSetShopNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// As with the shop code, an empty shop number clears the linked SHOP_ID and SHOP_NAME.
			if (value.getString().trim().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("SHOP_ID");
				dataSet.setAssignedNull("SHOP_NAME");
			} else {
				BigDecimal ownerId = (BigDecimal) Consumer
						.getDefaultConsumer().getEnv("OWNER_ID");

				VariantHolder recordSet = new VariantHolder();
				recordSet.value = new TransientRecordSet();
				VariantHolder errorMessage = new VariantHolder();
				try {
					// The number is resolved as an "SH" unit of the current OWNER_ID; a false
					// return raises the helper's message.
					if (!SysUnitHelper.get(ownerId, value.toString(), "SH",
							true, CashRegisterFrame.this, recordSet,
							errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}
					Record shopHeadRec = ((RecordSet) recordSet.value)
							.getRecord(0);
					dataSet.setBigDecimal("SHOP_ID", shopHeadRec
							.getField("UNIT_ID").getNumber());
					dataSet.setString("SHOP_NAME", shopHeadRec.getField(
							"UNIT_NAME").getString());
					// The entered value is replaced by the unit's own UNIT_NUM as stored.
					value.setString(shopHeadRec.getField("UNIT_NUM")
							.getString());

					Shop shop = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Shop.class);

					RecordSet[] shopRecordSet = new RecordSet[4];
					shopRecordSet[0] = new TransientRecordSet();
					recordSet.value = shopRecordSet;
					// The shop is then fetched by UNIT_ID to read its SHOP_TYPE for the same SS or
					// ML check as the shop code column.
					if (!shop.get(shopHeadRec.getField("UNIT_ID")
							.getNumber(), recordSet, errorMessage)) {
						throw new Exception((String) errorMessage.value);
					}
					shopHeadRec = ((RecordSet[]) recordSet.value)[0].getRecord(0);

					if (!((shopHeadRec.getField("SHOP_TYPE").getString()
							.equals("SS")) || (shopHeadRec.getField("SHOP_TYPE")
							.getString().equals("ML")))) {
						throw new Exception(MessageFormat.format(DataModel
								.getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
								new Object[] {
										DataModel.getDefault().getCaption(
												"SHOP"), value.toString() }));
					}
				} catch (Exception he) {
					throw new DataAwareException(DataAwareException.INVALID_VALUE, he.getMessage(), column,
							CashRegisterFrame.this.listTable);
				}
			}
		}
	}

	private class DataSetShopNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		private DataSetShopNumColumnCustomEditListener() {
		}

		public Variant customEdit(DataSet dataSet, Column column) {
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
					.getEnv("OWNER_ID");

			// The dialog is limited to the owner's units of type SS or SM that the
			// CASH_REGISTER_VIEW privilege allows, the same values as the filter variables.
			RecordSet selectedSet = SysOwnerUnitSelectDialog.select(
					CashRegisterFrame.this, ownerId, "SS;SM", null, false, true,
					"CASH_REGISTER_VIEW");

			if (selectedSet != null) {
				Variant ret = new Variant(Variant.STRING);
				ret.setString(selectedSet.getRecord(0).getField("UNIT_NUM").getString());
				return ret;
			}
			return null;
		}
	}

	private class ScopeAction extends AbstractAction {
		ScopeAction() {
			// Caption and tooltip both come from the SYS_USER_PRIV.UNLIMITED caption.
			super(DataModel.getDefault().getCaption("SYS_USER_PRIV.UNLIMITED"),
					null);
			// The icon is loaded from the class path only at run time, not in a visual designer.
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/global.png")));
			}

			this.putValue("ShortDescription", DataModel.getDefault().getCaption(
					"SYS_USER_PRIV.UNLIMITED"));
		}

		public void actionPerformed(ActionEvent e) {
			if (CashRegisterFrame.this.scopeToggleButton.isSelected()) {
				// Without the global view privilege it returns without changing schema, columns or
				// flags.
				if (!CashRegisterFrame.this.globalViewAllowed) {
					return;
				}
				// Global scope switches the filter schema to GLOBAL, shows SHOP_CODE instead of
				// SHOP_NUM and applies the global privilege flags.
				CashRegisterFrame.this.dataSetFilterPanel.setSchema("GLOBAL");
				CashRegisterFrame.this.dataSet.getColumn("SHOP_CODE").setVisible(
						1);
				CashRegisterFrame.this.dataSet.getColumn("SHOP_NUM").setVisible(
						0);
				CashRegisterFrame.this.canInsert = CashRegisterFrame.this.globalInsertAllowed;
				CashRegisterFrame.this.canModify = CashRegisterFrame.this.globalModifyAllowed;
				CashRegisterFrame.this.canDelete = CashRegisterFrame.this.globalDeleteAllowed;
			} else {
				// Unit scope restores the NORMAL schema, SHOP_NUM and the saved unit flags.
				CashRegisterFrame.this.dataSetFilterPanel.setSchema("NORMAL");
				CashRegisterFrame.this.dataSet.getColumn("SHOP_NUM").setVisible(
						1);
				CashRegisterFrame.this.dataSet.getColumn("SHOP_CODE").setVisible(
						0);
				CashRegisterFrame.this.canInsert = CashRegisterFrame.this.unitInsertAllowed;
				CashRegisterFrame.this.canModify = CashRegisterFrame.this.unitModifyAllowed;
				CashRegisterFrame.this.canDelete = CashRegisterFrame.this.unitDeleteAllowed;
			}
			// The dataset is detached and attached again so the table is rebound after the column
			// visibility changes, then the status is refreshed.
			CashRegisterFrame.this.listTable.setDataSet(null);
			CashRegisterFrame.this.listTable.setDataSet(CashRegisterFrame.this.dataSet);
			CashRegisterFrame.this.showStatus();
		}
	}
}
