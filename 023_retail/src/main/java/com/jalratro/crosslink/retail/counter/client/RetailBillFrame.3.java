package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.table.TableColumn;

public class RetailBillFrame extends MasterDetailFrame {
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private ExecuteAction executeAction = new ExecuteAction();
	private ReverseAction reverseAction = new ReverseAction();
	private PayNewAction payNewAction = new PayNewAction();
	private PayDeleteAction payDeleteAction = new PayDeleteAction();
	private PayClearAction payClearAction = new PayClearAction();
	private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
	private int defaultDaysInDocFilter = -1;
	private Record productRecord = null;
	private boolean detailLocked = true;
	private boolean customerInstantInfoEnabled = false;
	private TableColumn counterNumColumn = null;
	private int counterNumColumnIndex = -1;
	private TableColumn counterColumn = null;
	private int counterColumnIndex = -1;
	private TableColumn locNumColumn = null;
	private int locNumColumnIndex = -1;
	private TableColumn cardPswdColumn = null;
	private int cardPswdColumnIndex = -1;
	private JdbTable itemTable;
	private JPanel detailTabPanel;
	private JComboBox unitHierComboBox;
	private JdbTable payTable;
	private JCheckBox autoPayInfoCheck;
	private ProductInputPanel productInputPanel;
	private JdbButton billNumButton;
	private JdbTextField shopNumField;
	private StorageDataSet uidDataSet;
	private StorageDataSet attr1Set;
	private StorageDataSet attr2Set;
	private TdDataSet detailTdDataSet;
	private JLabel cardLabel;
	private JPasswordField cardPasswordField;
	private JLabel approvalLabel;
	private JdbTextField approvalField;
	private JdbButton approvalButton;
	private JLabel approvalPswdLabel;
	private JPasswordField apvrPasswordField;
	private JdbTextField counterNumField;
	private JdbButton counterNumFindButton;
	private JdbComboBox attr1Combo;
	private JdbComboBox attr2Combo;
	private JdbTextField memberField2;
	private JdbButton actionButton;
	private JPanel attributePanel;
	private PropertyListPanel propertyPanel;
	private StorageDataSet custAttrDataSet;
	private RecordSet attributeRecords = new RecordSet();
	private ArrayList<DataSetAware> dataSetAwareList =
	    new ArrayList<DataSetAware>();
	private String dataCollectorDevice = null;
	private String dataCollectorFormatFile = null;
	private String draftKey;

	protected void checkPrivileges() throws Exception {
		VariantHolder _holder = new VariantHolder();

		if (SysUserPaHelper.validate(null, "RETAIL_BILL_VIEW",
		    Global.UNKNOWN_ID, _holder))
			canView = true;
		else
			canView = false;
		if (SysUserPaHelper.validate(null, "RETAIL_BILL_ADD",
		    Global.UNKNOWN_ID, _holder))
			canInsert = true;
		else
			canInsert = false;
		if (SysUserPaHelper.validate(null, "RETAIL_BILL_MODIFY",
		    Global.UNKNOWN_ID, _holder))
			canModify = true;
		else
			canModify = false;
		if (SysUserPaHelper.validate(null, "RETAIL_BILL_DELETE",
		    Global.UNKNOWN_ID, _holder))
			canDelete = true;
		else
			canDelete = false;
	}

	private boolean validatePrivilege(String privilegeCode,
	                                  VariantHolder<String> message) {
		return SysUserPaHelper.validate(null, privilegeCode,
		                                Global.UNKNOWN_ID, message);
	}

	protected void showStatus() {
		super.showStatus();

		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			executeAction.setEnabled(false);
			reverseAction.setEnabled(false);
		}

		boolean cardPswdVisible = canModifyRow() ||
		    masterDataSet.isEditingNewRow();

		cardLabel.setVisible(cardPswdVisible);
		cardPasswordField.setVisible(cardPswdVisible);
		approvalPswdLabel.setVisible(cardPswdVisible);
		apvrPasswordField.setVisible(cardPswdVisible);

		unitHierComboBox.setEnabled(!masterDataSet.isEditing());

		// When customer instant info is on, its fields are editable only while no customer is
		// linked. For existing bills the row must also still be modifiable. With no row at all,
		// the general modify privilege decides.
		if (customerInstantInfoEnabled) {
			if (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) {
				if (masterDataSet.isEditingNewRow()) {
					boolean tmp = masterDataSet.isNull("CUST_ID");

					for (DataSetAware da : dataSetAwareList)
						DataSetHelper.enableDataAwareComponent(da, tmp);
				} else {
					boolean tmp = canModifyRow() && masterDataSet.isNull("CUST_ID");

					for (DataSetAware da : dataSetAwareList)
						DataSetHelper.enableDataAwareComponent(da, tmp);
				}
			} else
				for (DataSetAware da : dataSetAwareList)
					DataSetHelper.enableDataAwareComponent(da, canModify);
		}
	}

	protected boolean canModifyRow() {
		// Only bills in progress "PG" can be modified, while "PG" or "CN" bills can be deleted.
		return masterDataSet.getString("PROGRESS").equals("PG");
	}

	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");

		if (progress.equals("PG") ||
		    progress.equals("CN"))
			return true;
		else
			return false;
	}

	protected void afterInsert() {
		// A null code in the unit combo means the current owner's own unit. The new bill then
		// takes the owner id, code and name from the session environment.
		if (((CodeValue)unitHierComboBox.getSelectedItem()).code == null) {
			masterDataSet.setBigDecimal("UNIT_ID",
			                            (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
			masterDataSet.setString("UNIT_CODE",
			                        (String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
			masterDataSet.setString("UNIT_NAME",
			                        (String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
		}

		masterDataSet.setString("RLB_KIND", "S");
		masterDataSet.setString("APV_REQD", "F");

		// Preset the attribute only when the combo is shown and has options. The first row of its
		// data set is the default.
		if (attr1Combo.isVisible() && attr1Set.getRowCount() > 0) {
			Variant attr = new Variant();

			attr1Set.getVariant("CODE", 0, attr);
			masterDataSet.setString("RLB_ATTR_1", attr.getString());
		}
		if (attr2Combo.isVisible() && attr2Set.getRowCount() > 0) {
			Variant attr = new Variant();

			attr2Set.getVariant("CODE", 0, attr);
			masterDataSet.setString("RLB_ATTR_2", attr.getString());
		}
	}

	protected void showRowStatus() {
		if (BoolStr.getBoolean(masterDataSet.getString("APV_REQD"))) {
			approvalLabel.setForeground(SystemColor.activeCaption);
			approvalField.setEditable(true);
			approvalButton.setEnabled(true);
			apvrPasswordField.setEnabled(true);
		} else {
			approvalLabel.setForeground(null);
			approvalField.setEditable(false);
			approvalButton.setEnabled(false);
			apvrPasswordField.setEnabled(false);
		}
		if (masterDataSet.isEditingNewRow()) {
			shopNumField.setEditable(true);
			billNumButton.setEnabled(true);
		} else {
			shopNumField.setEditable(false);
			billNumButton.setEnabled(false);
		}

		// The counter can be chosen only once a unit is set and either no shop is set yet, or the
		// shop is of type "ML" and no detail lines exist. Changing it after lines exist is
		// blocked.
		if (!masterDataSet.isNull("UNIT_ID") &&
        		(masterDataSet.isNull("SHOP_ID") ||
        		(!masterDataSet.isNull("SHOP_TYPE") &&
        		masterDataSet.getString("SHOP_TYPE").equals("ML") &&
        		detailDataSet.rowCount() == 0))) {
			counterNumField.setEditable(true);
			counterNumFindButton.setEnabled(true);
		} else {
			counterNumField.setEditable(false);
			counterNumFindButton.setEnabled(false);
		}

		payTable.setEditable((masterDataSet.isEditingNewRow() || canModifyRow()) &&
		    !autoPayInfoCheck.isSelected());

		String progress = masterDataSet.getString("PROGRESS");
		String effective = masterDataSet.getString("EFFECTIVE");
		String shopType = masterDataSet.getString("SHOP_TYPE");
		String locAdopted = masterDataSet.getString("LOC_ADOPTED");
		String reversed = masterDataSet.getString("REVERSED");
		String isRev = masterDataSet.getString("IS_REV");

		if (masterDataSet.getString("RLB_KIND").equals("B"))
			locAdopted = "F";

		if (!shopType.equals("ML")) {
			// Iterate from the last column down, because removeColumn shifts the indexes of the
			// columns after the removed one. The removed column and its index are kept so they can
			// be restored later.
			for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; --i) {
				TableColumn tmpColumn = detailTable.getColumnModel().getColumn(i);

				if (tmpColumn.getIdentifier().equals("COUNTER_NUM")) {
					counterNumColumn = tmpColumn;
					counterNumColumnIndex = i;
					detailTable.getColumnModel().removeColumn(tmpColumn);
				} else if (tmpColumn.getIdentifier().equals("COUNTER_NAME")) {
					counterColumn = tmpColumn;
					counterColumnIndex = i;
					detailTable.getColumnModel().removeColumn(tmpColumn);
				}
			}
		} else {
			if (counterNumColumn != null) {
				boolean columnIsPresent = false;

				for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; --i)
					if (detailTable.getColumnModel().getColumn(i).getIdentifier().equals("COUNTER_NUM")) {
						columnIsPresent = true;
						break;
					}
				// A restored column is appended at the end, then moved back to its remembered
				// index. It is moved only if that index still exists: with 5 columns, an index of
				// 7 leaves it last.
				if (!columnIsPresent) {
					detailTable.getColumnModel().addColumn(counterNumColumn);
					if (counterNumColumnIndex < detailTable.getColumnModel().getColumnCount())
						detailTable.getColumnModel().moveColumn(detailTable.getColumnModel().getColumnCount() - 1,
						    counterNumColumnIndex);
				}
			}
			if (counterColumn != null) {
				boolean columnIsPresent = false;

				for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; --i)
					if (detailTable.getColumnModel().getColumn(i).getIdentifier().equals("COUNTER_NAME")) {
						columnIsPresent = true;
						break;
					}
				if (!columnIsPresent) {
					detailTable.getColumnModel().addColumn(counterColumn);
					if (counterColumnIndex < detailTable.getColumnModel().getColumnCount())
						detailTable.getColumnModel().moveColumn(detailTable.getColumnModel().getColumnCount() - 1,
						    counterColumnIndex);
				}
			}
		}

		// The LOC_NUM column is shown only when locations are adopted. Kind "B" bills always hide
		// it, because locAdopted was forced to "F" above.
		if (!BoolStr.getBoolean(locAdopted)) {
			for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; --i) {
				TableColumn tmpColumn = detailTable.getColumnModel().getColumn(i);

				if (tmpColumn.getIdentifier().equals("LOC_NUM")) {
					locNumColumn = tmpColumn;
					locNumColumnIndex = i;
					detailTable.getColumnModel().removeColumn(tmpColumn);
					break;
				}
			}
		} else {
			if (locNumColumn != null) {
				boolean columnIsPresent = false;

				for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; --i)
					if (detailTable.getColumnModel().getColumn(i).getIdentifier().equals("LOC_NUM")) {
						columnIsPresent = true;
						break;
					}
				if (!columnIsPresent) {
					detailTable.getColumnModel().addColumn(locNumColumn);
					if (locNumColumnIndex < detailTable.getColumnModel().getColumnCount())
						detailTable.getColumnModel().moveColumn(detailTable.getColumnModel().getColumnCount() - 1,
						    locNumColumnIndex);
				}
			}
		}

		// The card password column in the pay table is hidden whenever the master cannot be
		// updated. It uses the same remove and restore-at-index scheme as the detail columns.
		if (!masterDataSet.isEnableUpdate()) {
			for (int i = payTable.getColumnModel().getColumnCount() - 1; i >= 0; --i) {
				TableColumn tmpColumn = payTable.getColumnModel().getColumn(i);

				if (tmpColumn.getIdentifier().equals("CARD_PSWD")) {
					cardPswdColumn = tmpColumn;
					cardPswdColumnIndex = i;
					payTable.getColumnModel().removeColumn(tmpColumn);
					break;
				}
			}
		} else {
			if (cardPswdColumn != null) {
				boolean columnIsPresent = false;

				for (int i = payTable.getColumnModel().getColumnCount() - 1; i >= 0; --i)
					if (payTable.getColumnModel().getColumn(i).getIdentifier().equals("CARD_PSWD")) {
						columnIsPresent = true;
						break;
					}
				if (!columnIsPresent) {
					payTable.getColumnModel().addColumn(cardPswdColumn);
					if (cardPswdColumnIndex < payTable.getColumnModel().getColumnCount())
						payTable.getColumnModel().moveColumn(payTable.getColumnModel().getColumnCount() - 1,
						    cardPswdColumnIndex);
				}
			}
		}

		// The member field and its action button are locked for the "S" draft key and for every
		// bill kind other than "S". Otherwise they are editable only while the bill is new or
		// still in progress.
		if (draftKey.equals("S") || !masterDataSet.getString("RLB_KIND").equals("S")) {
			memberField2.setEditable(false);
			actionButton.setEnabled(false);
		} else {
			memberField2.setEditable(masterDataSet.isEditingNewRow() || canModifyRow());
			actionButton.setEnabled(masterDataSet.isEditingNewRow() || canModifyRow());
		}

		boolean canConfirmTemp = false;
		boolean canRedoTemp = false;
		boolean canExecuteTemp = false;
		boolean canReverseTemp = false;
		VariantHolder<String> message = new VariantHolder<String>();

		if (!isModified())
			if (listTable.getSelectedRowCount() > 1) {
				// Walking the selected rows moves the master cursor. Events are switched off and
				// masterLoading is forced true so the moves don't trigger row-change handling. The
				// finally block restores the row, the events and the earlier flag even if a
				// privilege check throws.
				boolean disableFlagAdjust = masterLoading;

				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				int mrow = masterDataSet.getRow();

				try {
					int[] selectedRows = listTable.getSelectedRows();

					// With several rows selected, an action is enabled only if every selected row
					// allows it. Each flag starts true and is ANDed per row. Reverse stays off for
					// multi-selection and is only offered for a single bill.
					canConfirmTemp = true;
					canRedoTemp = true;
					canExecuteTemp = true;

					canReverseTemp = false;

					for (int row : selectedRows) {
						masterDataSet.goToRow(row);
						progress = masterDataSet.getString("PROGRESS");
						canConfirmTemp = canConfirmTemp &&
						    progress.equals("PG") &&
						    validatePrivilege("RETAIL_BILL_CONFIRM", message);
						canRedoTemp = canRedoTemp &&
						    progress.equals("CN") &&
						    validatePrivilege("RETAIL_BILL_REDO", message);
						canExecuteTemp = canExecuteTemp &&
						    progress.equals("CN") &&
						    validatePrivilege("RETAIL_BILL_EXECUTE", message);
					}
				} finally {
					masterDataSet.goToRow(mrow);
					masterDataSet.enableDataSetEvents(true);
					masterLoading = disableFlagAdjust;
				}
			} else {
				canConfirmTemp = progress.equals("PG") &&
				    validatePrivilege("RETAIL_BILL_CONFIRM", message);
				canRedoTemp = progress.equals("CN") &&
				    validatePrivilege("RETAIL_BILL_REDO", message);
				canExecuteTemp = progress.equals("CN") &&
				    validatePrivilege("RETAIL_BILL_EXECUTE", message);
				canReverseTemp = effective.equals("T") &&
				    reversed.equals("F") && isRev.equals("F") &&
				    validatePrivilege("RETAIL_BILL_REVERSE", message);
			}

		// Set to the opposite value first, then to the wanted one, so the action always goes
		// through a real enabled-state change and its listeners fire even when the state is
		// unchanged.
		confirmAction.setEnabled(!canConfirmTemp);
		confirmAction.setEnabled(canConfirmTemp);
		redoAction.setEnabled(!canRedoTemp);
		redoAction.setEnabled(canRedoTemp);
		executeAction.setEnabled(!canExecuteTemp);
		executeAction.setEnabled(canExecuteTemp);
		reverseAction.setEnabled(!canReverseTemp);
		reverseAction.setEnabled(canReverseTemp);

		// The insert permission is not changed while a new detail row is being edited. It is
		// re-applied only when it differs, to avoid needless refreshes of the detail status.
		if (!detailTable.getDataSet().isEditingNewRow()) {
			boolean detailInsertable =
			    !BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED")) &&
			    !detailLocked;

			if (detailInsertable != detailDataSet.isEnableInsert()) {
				detailDataSet.setEnableInsert(detailInsertable);
				detailTdDataSet.setEnableInsert(detailInsertable);
				showDetailStatus();
			}
		}

		// The detail tab is disabled when free insertion is allowed or the bill is not kind "S".
		// If that tab is currently selected, fall back to the first tab.
		if (!BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED")) &&
		    !detailLocked ||
		    !masterDataSet.getString("RLB_KIND").equals("S")) {
			detailPane.setEnabledAt(detailPane.indexOfComponent(detailTabPanel),
			                        false);
			if (detailPane.getSelectedIndex() ==
			    detailPane.indexOfComponent(detailTabPanel))
				detailPane.setSelectedIndex(0);
		} else {
			detailPane.setEnabledAt(detailPane.indexOfComponent(detailTabPanel),
			                        true);
		}
	}

	protected void showDetailStatus() {
		// The UID tab is editable exactly when detail lines cannot be inserted freely and the bill
		// is kind "S". This matches the condition used for the tab in showRowStatus.
		boolean uidEditable = (BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED")) || detailLocked) && masterDataSet.getString("RLB_KIND").equals("S");

		detailEditables.put(uidDataSet, uidEditable);
		super.showDetailStatus();
		autoPayInfoCheck.setEnabled(payTable.isEditable());
		// When pay lines are generated automatically, manual new, delete and clear actions are
		// turned off on top of whatever the base class decided.
		payNewAction.setEnabled(payNewAction.isEnabled() &&
		    !autoPayInfoCheck.isSelected());
		payDeleteAction.setEnabled(payDeleteAction.isEnabled() &&
		    !autoPayInfoCheck.isSelected());
		payClearAction.setEnabled(payClearAction.isEnabled() &&
		    !autoPayInfoCheck.isSelected());
		productInputPanel.setUIDOpen(uidEditable);
		productInputPanel.setUIDOnly(uidEditable);

		// Import from a data collector needs detail insertion to be allowed, plus a non-empty
		// device and format file.
		boolean detailImportable =
		    detailNewAction.isEnabled() &&
		    (dataCollectorDevice != null) &&
		    (dataCollectorDevice.length() > 0) &&
		    (dataCollectorFormatFile != null) &&
		    (dataCollectorFormatFile.length() > 0);

		// Same double call as in showRowStatus: the opposite value first makes the final
		// setEnabled a real change, so listeners always see it.
		detailImportFromDcAction.setEnabled(!detailImportable);
		detailImportFromDcAction.setEnabled(detailImportable);
	}

	protected boolean beforeSave() {
		try {
			if (propertyPanel.isModified()) {
				attributeRecords.clear();
				propertyPanel.store(attributeRecords);

				int row;

				// The loop has no step clause. deleteRow already moves the cursor to the next row,
				// so next() is called only when a row is kept; calling it after a delete would
				// skip a row. Each matched record is removed from attributeRecords, so the second
				// loop inserts only types not already present.
				for (custAttrDataSet.first(); custAttrDataSet.inBounds(); ) {
					if ((row = attributeRecords.locate(0, "ATTR_TYPE",
					    custAttrDataSet.getString("ATTR_TYPE"), 0)) >= 0) {
						String attrVal = attributeRecords.getRecord(row).getField("ATTR_VAL").getString().trim();

						// A blank value after trim means the attribute was cleared, so its row is
						// deleted instead of being stored empty.
						if (attrVal.length() > 0) {
							if (!custAttrDataSet.getString("ATTR_VAL").equals(attrVal))
								custAttrDataSet.setString("ATTR_VAL", attrVal);
							custAttrDataSet.next();
						} else
							custAttrDataSet.deleteRow();
						attributeRecords.delete(row);
					} else
						custAttrDataSet.deleteRow();
				}
				for (row = 0; row < attributeRecords.recordCount(); ++row) {
					String attrVal = attributeRecords.getRecord(row).getField("ATTR_VAL").getString().trim();

					if (attrVal.length() > 0) {
						custAttrDataSet.insertRow(false);

						custAttrDataSet.setString("ATTR_TYPE",
						                          attributeRecords.getRecord(row).getField("ATTR_TYPE").getString());

						custAttrDataSet.setString("ATTR_VAL", attrVal);

						custAttrDataSet.post();
					}
				}
			} else
				propertyPanel.verify();
		} catch (Exception e) {
			// On any failure, switch to the attribute tab so the user sees the offending field,
			// then abort the save by rethrowing unchecked.
			detailPane.setSelectedComponent(attributePanel);

			throw new RuntimeException(e.getMessage());
		}

		// Pay lines are rebuilt from the bill just before saving when automatic pay info is
		// checked.
		if (autoPayInfoCheck.isSelected())
			rebuildPayLines();
		// With no source bill number, null or empty, the source shop code is cleared so it is
		// never saved on its own.
		if ((masterDataSet.isNull("SL_RLB_NUM") ||
		    masterDataSet.getString("SL_RLB_NUM").equals("")))
			masterDataSet.setAssignedNull("SL_SHOP_CODE");
		return true;
	}

	protected void afterCancel() {
		// Reload the attribute panel from the last stored records so a cancel discards unsaved
		// attribute edits. Errors here are ignored.
		try {
			if (propertyPanel.isModified())
				propertyPanel.load(attributeRecords);
		} catch (Exception e) {}
	}

	protected void initializeFilter(DataSet filterDataSet) {
		if (defaultDaysInDocFilter > 0) {
			Calendar cal = Calendar.getInstance();
			String key = "DOC_DATE#TO_DATE";

			if (filterDataSet.hasColumn(key) != null)
				filterDataSet.setDate(key, new Date(cal.getTimeInMillis()));

			key = "FSCL_DATE#TO_DATE";

			if (filterDataSet.hasColumn(key) != null)
				filterDataSet.setDate(key, new Date(cal.getTimeInMillis()));

			key = "DOC_DATE#FROM_DATE";

			if (filterDataSet.hasColumn(key) != null) {
				// The range includes both end dates: with 7 days, FROM is today minus 6. The
				// FSCL_DATE step below subtracts again from the same calendar, so if both columns
				// exist its FROM date lies one more span earlier.
				cal.add(Calendar.DAY_OF_MONTH, -(defaultDaysInDocFilter - 1));
				filterDataSet.setDate(key, new Date(cal.getTimeInMillis()));
			}
			key = "FSCL_DATE#FROM_DATE";
			if (filterDataSet.hasColumn(key) != null) {
				cal.add(Calendar.DAY_OF_MONTH, -(defaultDaysInDocFilter - 1));
				filterDataSet.setDate(key, new Date(cal.getTimeInMillis()));
			}
		}
	}

	/**
	 * With the default unit (null code) the normal list is used. Otherwise bills of the chosen
	 * lower unit are fetched through the RetailBill service, and a failed call is raised as
	 * RemoteException with the server message.
	 */
	protected Object listEntity(Object filter) throws Exception {
		if (((CodeValue)unitHierComboBox.getSelectedItem()).code == null)
			return super.listEntity(filter);

		VariantHolder list = new VariantHolder();
		list.value = new TransientRecordSet();
		VariantHolder<String> message = new VariantHolder<String>();

		if (!((RetailBill)new RMIProxy(Consumer.getDefaultConsumer().getSession()).
		    newStub(RetailBill.class)).listLower((String)((CodeValue)
		    unitHierComboBox.getSelectedItem()).code, filter, list, message))
			throw new RemoteException(message.value);
		return list.value;
	}

	protected void detailBatch() {
		RecordSet products;

		if ((products = ProductSelectDialog.select(this,
		    null, true, false)) != null) {
			// An empty new line with no product is discarded before adding the selection, so no
			// blank row is left behind. Any other pending edit is posted instead.
			if (detailDataSet.isEditingNewRow() &&
			    detailDataSet.isNull("PROD_ID"))
				detailDataSet.cancel();
			else
				detailDataSet.post();
			for (int i = 0; i < products.recordCount(); ++i) {
				productRecord = products.getRecord(i);

				detailDataSet.insertRow(false);
				detailDataSet.setString("PROD_CODE",
				                        productRecord.getField("PROD_CODE").
				                        getString());
				detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);

				// Retail price is applied only when the table is showing the td data set. Each
				// added line gets a quantity of one.
				if (detailTable.getDataSet() == detailTdDataSet)
					try {
						applyRetailPrice(detailDataSet);
					} catch (Exception e) {
						throw new RuntimeException(e.
						    getMessage());
					}
				detailDataSet.post();
			}
		}
	}

	protected void prepareReport() {
		VariantHolder<String> message = new VariantHolder<String>();

		if (!DocPrintHelper.register("RLB",
		    masterDataSet.getBigDecimal("SHOP_ID"),
		    masterDataSet.getString("RLB_NUM"), message))
			throw new RuntimeException(message.value);
	}
}
