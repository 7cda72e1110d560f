/*
 * Builds the editing window for current accounts. It has a list and a form over masterDataSet, a
 * toolbar combo that switches the listing to the lower units of a chosen unit hierarchy, and a
 * side inlet with three read-only tabs (accreditation, freeze and group lines) for the selected
 * account. prepareData gathers code lists, unit hierarchies and the critical-field parameter.
 * prepared then loads them into the lookup data sets, fills the hierarchy combo and works out
 * which columns this user may not edit. Column change and custom edit listeners turn typed or
 * picked unit numbers into ids and names, and showRowStatus enables or disables form controls from
 * the row state and the locked columns. The inlet sets are filled by providers that run reader
 * beans on their own workers; listInlet starts those loads and clearInlet empties the sets.
 */
package com.jalratro.crosslink.finance.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.finance.document.intf.CurrentAccount;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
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
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Fields such as masterDataSet, listTable, formPane, contentPane, masterPanel, mainToolBar,
 * inletPanel and dataSetFilterPanel are not declared in this class and come from
 * MasterDetailFrame.
 */
public class CurrentAccountFrame extends MasterDetailFrame {
	/**
	 * The frame is sized first and packed after the components exist. The bottom of formPane gets
	 * an empty panel that is then hidden, so the form takes the whole split.
	 */
	public CurrentAccountFrame() {
	    setBounds(0, 0, 800, 550);
	    formPane.setBottomComponent(new JPanel());
	    formPane.getBottomComponent().setVisible(false);
	    formPane.setBorder(new EmptyBorder(0, 0, 0, 0));
	    
	    // An exception from initComponents is only printed, and construction carries on to pack
	    // and to the edit listener.
	    try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    pack();
	    
	    masterDataSet.addEditListener(new MasterDataSetEditListener());
	}
	
	/**
	 * The three inlet providers are enabled here, so their data sets can load only after
	 * preparation has finished.
	 */
	protected void prepared(Object resource) throws Exception {
		accreditProvider.setEnabled(true);
		freezeProvider.setEnabled(true);
		groupProvider.setEnabled(true);
		
		// The indexes must match the order in which prepareData fills the array: 0 status, 1 type,
		// 2 balance direction, 3 BLO_MODE codes, 4 document types, 5 unit hierarchies.
		RecordSet[] resources = (RecordSet[])resource;
		DataSetHelper.loadFromRecordSet(caStatusDataSet, resources[0]);
		DataSetHelper.loadFromRecordSet(caTypeDataSet, resources[1]);
		DataSetHelper.loadFromRecordSet(balDirDataSet, resources[2]);
		DataSetHelper.loadFromRecordSet(bloModeDataSet, resources[3]);
		DataSetHelper.loadFromRecordSet(docTypeDataSet, resources[4]);
		
	    // Items are CodeValue pairs of hierarchy id and display name. The combo shows the name and
	    // the code is read back by listEntity, the condition picker and the item listener.
	    Vector vector = new Vector();
	    // The first entry has a null code and means "no hierarchy". listEntity then falls back to
	    // the plain listing, and the item listener hides the UNIT_NUM and UNIT_NAME columns.
	    vector.add(new CodeValue(null, ""));
	    
	    // Each hierarchy record adds one entry after the blank one, in record order. With no
	    // records the combo holds only the blank entry, and the listing stays on the plain path.
	    for (int i = 0; i < resources[5].recordCount(); i++) {
	    	vector.add(
	    		new CodeValue(
	    			resources[5].getRecord(i).getField("UNIT_HIER_ID").getString(),
	    			resources[5].getRecord(i).getField("UNIT_HIER_NAME").getString()
	    		)
	    	);
	    }
	    
	    // The combo is filled with a fresh model on each call, so entries from an earlier call are
	    // not kept.
	    unitHierCombo.setModel(new DefaultComboBoxModel(vector));
	    
	    // Spec format: "FIELD1+FIELD2=PRIVILEGE;...": the fields are locked for users lacking the privilege.
	    if (criticalFieldSpec != null && criticalFieldSpec.length() > 0) {
	    	// Each ";" entry lists "+"-separated column names before "=" and a privilege after it.
	    	// For example "DB_MAX_BAL+CR_MAX_BAL=P1" locks both columns when P1 is not granted.
	    	// Only the map keys are read later in showRowStatus; the stored false value is not
	    	// used.
	    	String[] specs = criticalFieldSpec.split(";");
	    	// validate fills this holder as an output, but the loop does not read it; only the
	    	// boolean result decides whether the fields are locked.
	    	VariantHolder privGranted = new VariantHolder();
	    	for (String spec : specs) {
	    		// Each entry must contain "=", because part[1] is read. A trailing ";" gives no
	    		// extra entry, because String.split drops trailing empty strings.
	    		String[] part = spec.split("=");
	    		// The "+" is escaped because split takes a regular expression.
	    		// "DB_MAX_BAL+CR_MAX_BAL" gives the two names DB_MAX_BAL and CR_MAX_BAL.
	    		String[] fields = part[0].split("\\+");
	    		// The privilege is checked against Global.GLOBAL_ID, unlike checkPrivileges, which
	    		// uses Global.UNKNOWN_ID.
	    		if (!SysUserPaHelper.validate(null, part[1], Global.GLOBAL_ID, privGranted)) {
	    			for (String field : fields) {
	    				// A column named in several entries is stored once, because map keys are
	    				// unique.
	    				hiddenColumnNames.put(field, false);
	    			}
	    		}
	    	}
	    }
	    
	    // Deferred so the combo model installed above is in place first. Setting -1 and then 0
	    // forces a selection change even when index 0 is already selected, so
	    // UnitHierComboItemListener always runs once and sets column visibility and the filter
	    // schema for the blank entry.
	    SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				unitHierCombo.setSelectedIndex(-1);
	    	    unitHierCombo.setSelectedIndex(0);
			}});
	    
	    // The filter panel gets the view privilege name so its unit pickers limit choices the same
	    // way the list does.
	    dataSetFilterPanel.getVariables().put("PRIV_CURRENT_ACCOUNT", "CURRENT_ACCOUNT_VIEW");
	}
	
	/**
	 * keyColumns must name the columns that identify a master row. The inlet readers pass the same
	 * UNIT_ID and CA_ID pair to the server.
	 */
	protected Object prepareData() throws Exception {
		// The entity interface and the two key columns are set before any data is fetched, so they
		// are in place when the list and the inlets read the master keys.
		entityClass = CurrentAccount.class;
		keyColumns = new String[] { "UNIT_ID", "CA_ID" };
		
		// Six slots. prepared reads them by the same fixed index, so a new code list must take a
		// new index in both methods.
		RecordSet[] resource = new RecordSet[6];
		resource[0] = SysCodeHelper.getRecordSet("CA_STATUS");
		resource[1] = SysCodeHelper.getRecordSet("CA_TYPE");
		resource[2] = SysCodeHelper.getRecordSet("BAL_DIR");
		resource[3] = SysCodeHelper.getRecordSet("BLO_MODE");
		resource[4] = SysCodeHelper.getRecordSet("DOC_TYPE");
		resource[5] = SysUnitHierarchyHelper.getJoinedRecordSet();
		
		// The result may be null or empty, and then no columns are locked for anyone.
		criticalFieldSpec = SysParameterHelper.getValue("CA_CRITICAL_FIELDS");
		
		return resource;
	}
	
	/**
	 * Gives the UNIT_NUM and CA_UNIT_NUM condition items a pick button. The handler writes one
	 * number or an array of numbers into value and returns whether anything was picked.
	 */
	protected void prepareConditions() {
		// One picker serves both condition items. The name decides which dialog is shown.
		ConditionItemsHelper.bindPicker(
			conditionItems,
			new String[] { "UNIT_NUM", "CA_UNIT_NUM" },
			new ConditionValuePickable() {
				public boolean pick(ConditionItem conditionItem,
						VariantHolder value) {
					Object selectedValue = null;
					
					if (conditionItem.name.equals("UNIT_NUM")) {
						// With no hierarchy selected, UNIT_NUM offers no picker and pick returns
						// false.
						String unitHierId = (String)((CodeValue)unitHierCombo.getSelectedItem()).code;
						if (unitHierId != null) {
							// The privilege name passed last is the same CURRENT_ACCOUNT_VIEW that
							// prepared gives the filter panel, so the dialog and the filter limit
							// units alike.
							RecordSet selection =
								SysHierarchyUnitSelectDialog.select(
									CurrentAccountFrame.this,
									(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
									unitHierId,
									new String[] { "PT" },
									new String[] { "PT" },
									false,
									"CURRENT_ACCOUNT_VIEW"
								);
							if (selection != null) {
								// More than one selected unit gives a String[] of numbers; one
								// unit gives a single String. The condition item has to accept
								// either form.
								if (selection.recordCount() > 1) {
									// For example, three selected units give a String[3] holding
									// their UNIT_NUM values in record order.
									selectedValue = new String[selection.recordCount()];
									for (int i = 0; i < selection.recordCount(); i++) {
										((String[])selectedValue)[i] = selection.getRecord(i).getField("UNIT_NUM").getString();
									}
								} else {
									selectedValue = selection.getRecord(0).getField("UNIT_NUM").getString();
								}
							}
						}
					} else if (conditionItem.name.equals("CA_UNIT_NUM")) {
						// A fresh frame in selection mode is used to pick accounts. The value
						// taken is the counter unit number, not the owning unit.
						RecordSet selection =
							new CurrentAccountFrame().select(
								CurrentAccountFrame.this,
								null,
								true,
								true
							);
						// Multiple counter units are collected the same way as UNIT_NUM above. A
						// three-record selection gives a String[3] of CA_UNIT_NUM values.
						if (selection != null) {
							if (selection.recordCount() > 1) {
								selectedValue = new String[selection.recordCount()];
								for (int i = 0; i < selection.recordCount(); i++) {
									((String[])selectedValue)[i] = selection.getRecord(i).getField("CA_UNIT_NUM").getString();
								}
							} else {
								selectedValue = selection.getRecord(0).getField("CA_UNIT_NUM").getString();
							}
						}
					}
					 
					// When the dialog is cancelled, value is left untouched and false tells the
					// caller nothing was picked.
					if (selectedValue != null) {
						value.value = selectedValue;
					}
					 
					return selectedValue != null;
				}
			}
		);
	}
	
	/**
	 * Each flag is the boolean result of one privilege check against Global.UNKNOWN_ID. The shared
	 * privGranted holder is overwritten by each call and is never read here.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder privGranted = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "CURRENT_ACCOUNT_VIEW", Global.UNKNOWN_ID, privGranted);
		canInsert = SysUserPaHelper.validate(null, "CURRENT_ACCOUNT_ADD", Global.UNKNOWN_ID, privGranted);
		canModify = SysUserPaHelper.validate(null, "CURRENT_ACCOUNT_MODIFY", Global.UNKNOWN_ID, privGranted);
		canDelete = SysUserPaHelper.validate(null, "CURRENT_ACCOUNT_DELETE", Global.UNKNOWN_ID, privGranted);
	}
	
	/**
	 * The counter unit number and name, the type and the balance direction are required. An empty
	 * BLO_MODE or CA_STATUS is filled with "A" rather than rejected. Each exception names the
	 * field that should get focus.
	 */
	protected void validateMaster(ReadWriteRow newRow, ReadRow oldRow) throws Exception {
		// The checks run in form order and each throws, so only the first empty required field is
		// reported. The later fields are not checked until it is filled.
		if (newRow.getString("CA_UNIT_NUM").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("CA_UNIT_NUM"), caUnitNumField);
		}
		if (newRow.getString("CA_UNIT_NAME").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("CA_UNIT_NAME"), caUnitNameField);
		}
		if (newRow.getString("CA_TYPE").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("CA_TYPE"), caTypeCombo);
		}
		if (newRow.getString("BAL_DIR").length() == 0) {
			throw new ColumnRequiredException(newRow.getColumn("BAL_DIR"), balDirCombo);
		}
		// The defaults are written into newRow itself, so a row saved with an emptied combo still
		// stores "A" in BLO_MODE and CA_STATUS.
		if (newRow.getString("BLO_MODE").length() == 0) {
			newRow.setString("BLO_MODE", "A");
		}
		if (newRow.getString("CA_STATUS").length() == 0) {
			newRow.setString("CA_STATUS", "A");
		}
	}
	
	/**
	 * Nothing is linked here. The inlet sets get their rows from the three providers, keyed by the
	 * current master row when each bean reads.
	 */
	protected void linkDetailDataSets() {
	}
	
	/**
	 * The hierarchy combo is disabled while changes are pending, because switching the hierarchy
	 * empties masterDataSet and would discard them.
	 */
	protected void showStatus() {
		super.showStatus();
		unitHierCombo.setEnabled(!isModified());
	}
	
	/**
	 * Adjusts editability for the current master row in two steps: it first sets the counter unit
	 * controls from new-row state, then disables every bound form control whose column is locked
	 * for this user.
	 */
	protected void showRowStatus() {
		// Nothing is changed when there is no row, or when the set cannot be updated, unless bit 4
		// of the data set status is set.
		if ((masterDataSet.isEmpty() || !masterDataSet.isEnableUpdate()) && (masterDataSet.getStatus() & 4) == 0) {
			return;
		}
		// The counter unit can be chosen only on a new row. Once a row exists its counter unit is
		// fixed.
		if (masterDataSet.isEditingNewRow()) {
			DataSetHelper.enableDataAwareComponent(caUnitNumField, true);
			DataSetHelper.enableDataAwareComponent(caUnitNameField, true);
			DataSetHelper.enableDataAwareComponent(caUnitFindButton, true);
		} else {
			DataSetHelper.enableDataAwareComponent(caUnitNumField, false);
			DataSetHelper.enableDataAwareComponent(caUnitNameField, false);
			DataSetHelper.enableDataAwareComponent(caUnitFindButton, false);
		}
		// With no locked columns, only the counter unit controls are adjusted.
		if (hiddenColumnNames.size() <= 0) {
			return;
		}
		// For example, the key DB_MAX_BAL has no DB_MAX_BAL_DESC column, so controls bound to
		// DB_MAX_BAL are disabled. If CA_TYPE_DESC exists with calc type 3, the key CA_TYPE
		// becomes CA_TYPE_DESC, and the combo bound to that column is disabled instead.
		for (String name : hiddenColumnNames.keySet()) {
			// Code columns are edited through their "_DESC" companion column when it exists.
			if (masterDataSet.hasColumn(name + "_DESC") != null 
				&& masterDataSet.getColumn(name + "_DESC").getCalcType() == 3) {
				name += "_DESC";
			}
			// Each locked key takes one full pass over masterComponents. Only the keys of that map
			// are examined.
			Set components = masterComponents.keySet();
			for (Object component : components) {
				// Column names are compared without regard to case, because they come from a
				// configuration text.
				if (component instanceof ColumnAware
					&& ((ColumnAware)component).getColumnName() != null 
					&& ((ColumnAware)component).getColumnName().equalsIgnoreCase(name)) {
					// Every component bound to the column is disabled, not just the first one
					// found.
					DataSetHelper.enableDataAwareComponent((DataSetAware)component, false);
				}
			}
		}
	}
	
	/**
	 * Each cleaner removes itself after one run and refreshes the status display once its load has
	 * finished. Returning false leaves the inlet loads running through the workers.
	 */
	protected boolean listInlet() {
		// The cleaners are installed before the refreshes start, so each worker calls showStatus
		// once its own load ends. Each cleaner then clears itself, so it does not run for a later
		// load unless listInlet sets it again.
		accreditWorker.setCleaner(new WireWorker.Cleaner() {
			public void clean() {
				accreditWorker.setCleaner(null);
				showStatus();
			}});
		
		freezeWorker.setCleaner(new WireWorker.Cleaner() {
			public void clean() {
				freezeWorker.setCleaner(null);
				showStatus();
			}});
		
		groupWorker.setCleaner(new WireWorker.Cleaner() {
			public void clean() {
				groupWorker.setCleaner(null);
				showStatus();
			}});
		
		// Each refresh calls the matching bean, which reads the keys of the current master row.
		accreditDataSet.refresh();
		freezeDataSet.refresh();
		groupDataSet.refresh();
	    
	    return false;
	}
	
	/**
	 * All three inlet sets are emptied together, so every tab and the line count from
	 * showInletStatus show zero until the next listInlet.
	 */
	protected void clearInlet() {
		accreditDataSet.empty();
		freezeDataSet.empty();
		groupDataSet.empty();
	}
	
	/**
	 * Any tab other than accredit or freeze is taken as the group tab. A new tab needs its own
	 * branch here.
	 */
	public void showInletStatus() {
		// Writes the row count of the data set behind the selected tab into the footer count
		// label.
		if (inletTabs.getSelectedComponent() == accreditPanel) {
			lineCountValue.setText(Integer.toString(accreditDataSet.getRowCount()));
		} else if (inletTabs.getSelectedComponent() == freezePanel) {
			lineCountValue.setText(Integer.toString(freezeDataSet.getRowCount()));
		} else {
			lineCountValue.setText(Integer.toString(groupDataSet.getRowCount()));
		}
	}
	
	/**
	 * With a hierarchy selected, accounts of the lower units in that hierarchy are listed through
	 * listLower. A false return is turned into an exception that carries the server message.
	 */
	protected Object listEntity(Object filter) throws Exception {
		if (((CodeValue)unitHierCombo.getSelectedItem()).code == null) {
			return super.listEntity(filter);
		}
		
		// The holder starts with an empty TransientRecordSet for the server call to fill. Its
		// value is returned unchanged on success.
		VariantHolder result = new VariantHolder();
		result.value = new TransientRecordSet();
		VariantHolder messageHolder = new VariantHolder();
		
		// A new stub is built from the current session on each call. The selected hierarchy code
		// goes first, then the filter passed in by the caller.
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CurrentAccount.class)
			  .listLower((String)((CodeValue)unitHierCombo.getSelectedItem()).code, filter, result, messageHolder)) {
			throw new Exception((String)messageHolder.value);
		}
		
		return result.value;
	}
	
	/**
	 * Only accounts owned by the logged-in owner unit can be edited or deleted. Rows of lower
	 * units listed through a hierarchy are read-only.
	 */
	protected boolean canModifyRow() {
		// BigDecimal.equals also compares scale, so the row's UNIT_ID must match the OWNER_ID
		// value in both value and scale. For example, 5 and 5.0 count as different.
		return masterDataSet.getBigDecimal("UNIT_ID").equals(Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
	}
	
	/**
	 * Uses the same owner test as canModifyRow, so a row that can be changed can also be deleted,
	 * given the privilege.
	 */
	protected boolean canDeleteRow() {
		return masterDataSet.getBigDecimal("UNIT_ID").equals(Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
	}
	
	/**
	 * Each code column is hidden and paired with a visible "_DESC" column. That column's pick list
	 * looks up CODE in the code data set, writes it into the code column and shows DESCRIPTION.
	 */
	private void initComponents() throws Exception {
		// dataSet is only a local alias of masterDataSet, and is used for setColumns below.
		StorageDataSet dataSet = masterDataSet;
		// The lookup data sets are created empty here. prepared fills them, and the pick lists
		// below read them.
		caStatusDataSet = new com.borland.dx.dataset.StorageDataSet();
		docTypeDataSet = new StorageDataSet();
		caTypeDataSet = new com.borland.dx.dataset.StorageDataSet();
		balDirDataSet = new com.borland.dx.dataset.StorageDataSet();
		bloModeDataSet = new com.borland.dx.dataset.StorageDataSet();
		// Each column model is a TABLE.COLUMN name. setVisible(0) keeps id and code columns out of
		// the list table, and the item listener uses 0 and 1 the same way to hide or show UNIT_NUM
		// and UNIT_NAME.
		Column unitId = new Column();
		unitId.setVisible(0);
		unitId.setModel("CA.UNIT_ID");
		Column unitCode = new Column();
		unitCode.setModel("SYS_UNIT.UNIT_CODE");
		unitCode.setVisible(0);
		Column unitNum = new Column();
		unitNum.setModel("SYS_UNIT_OWNER.UNIT_NUM");
		Column unitName = new Column();
		unitName.setModel("SYS_UNIT_OWNER.UNIT_NAME");
		Column caId = new Column();
		caId.setVisible(0);
		caId.setModel("CA.CA_ID");
		Column caUnitId = new Column();
		caUnitId.setVisible(0);
		caUnitId.setModel("CA.CA_UNIT_ID");
		Column caUnitNum = new Column();
		// Both listeners are attached before setColumns, so typing or picking a counter unit
		// number runs the lookup in MasterDataSetCaUnitNumColumnChangeListener.
		caUnitNum.addColumnChangeListener(new com.jalratro.crosslink.finance.document.client.CurrentAccountFrame.MasterDataSetCaUnitNumColumnChangeListener());
		caUnitNum.addColumnCustomEditListener(new com.jalratro.crosslink.finance.document.client.CurrentAccountFrame.MasterDataSetCaUnitNumColumnCustomEditListener());
		caUnitNum.setModel("CA_UNIT.CA_UNIT_NUM");
		Column caUnitName = new Column();
		caUnitName.setModel("CA_UNIT.CA_UNIT_NAME");
		Column caType = new Column();
		caType.setVisible(0);
		caType.setModel("CA.CA_TYPE");
		// The hidden CA_TYPE column holds the code. This visible description column carries the
		// pick list that fills it, and validateMaster checks the code column.
		Column caTypeDesc = new Column();
		caTypeDesc.setPickList(
			new PickListDescriptor(
				caTypeDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "CA_TYPE" },
				"DESCRIPTION",
				true
			)
		);
		caTypeDesc.setModel("SYS_CODE_DESC.CA_TYPE_DESC");
		Column balDir = new Column();
		balDir.setVisible(0);
		balDir.setModel("CA.BAL_DIR");
		Column balDirDesc = new Column();
		balDirDesc.setPickList(
			new PickListDescriptor(
				balDirDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "BAL_DIR" },
				"DESCRIPTION",
				true
			)
		);
		balDirDesc.setModel("SYS_CODE_DESC.BAL_DIR_DESC");
		// Balance columns have no listeners. The inserted handler below sets most of them to zero
		// on a new row.
		Column dbBal = new Column();
		dbBal.setModel("CA.DB_BAL");
		Column crBal = new Column();
		crBal.setModel("CA.CR_BAL");
		Column dbMemoBal = new Column();
		dbMemoBal.setModel("CA.DB_MEMO_BAL");
		Column crMemoBal = new Column();
		crMemoBal.setModel("CA.CR_MEMO_BAL");
		Column dbMaxBal = new Column();
		dbMaxBal.setModel("CA.DB_MAX_BAL");
		Column dbMinBal = new Column();
		dbMinBal.setModel("CA.DB_MIN_BAL");
		Column crMaxBal = new Column();
		crMaxBal.setModel("CA.CR_MAX_BAL");
		Column crMinBal = new Column();
		crMinBal.setModel("CA.CR_MIN_BAL");
		Column dbAccBal = new Column();
		dbAccBal.setModel("CA.DB_ACC_BAL");
		Column crAccBal = new Column();
		crAccBal.setModel("CA.CR_ACC_BAL");
		Column dbFrzBal = new Column();
		dbFrzBal.setModel("CA.DB_FRZ_BAL");
		Column crFrzBal = new Column();
		crFrzBal.setModel("CA.CR_FRZ_BAL");
		Column rvaBal = new Column();
		rvaBal.setModel("CA.RVA_BAL");
		Column pyaBal = new Column();
		pyaBal.setModel("CA.PYA_BAL");
		Column bloMode = new Column();
		bloMode.setVisible(0);
		bloMode.setModel("CA.BLO_MODE");
		Column bloModeDesc = new Column();
		bloModeDesc.setPickList(
			new PickListDescriptor(
				bloModeDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "BLO_MODE" },
				"DESCRIPTION",
				true
			)
		);
		bloModeDesc.setModel("SYS_CODE_DESC.BLO_MODE_DESC");
		Column dbInBal = new Column();
		dbInBal.setModel("CA.DB_IN_BAL");
		// Of the interest columns, only DB_IN_BASE and CR_IN_BASE are zeroed on insert. DB_IN_BAL,
		// DB_DAILY_IR, CR_IN_BAL and CR_DAILY_IR start empty.
		Column dbDailyIr = new Column();
		dbDailyIr.setModel("CA.DB_DAILY_IR");
		Column dbInBase = new Column();
		dbInBase.setModel("CA.DB_IN_BASE");
		Column crInBal = new Column();
		crInBal.setModel("CA.CR_IN_BAL");
		Column crDailyIr = new Column();
		crDailyIr.setModel("CA.CR_DAILY_IR");
		Column crInBase = new Column();
		crInBase.setModel("CA.CR_IN_BASE");
		// The end unit id and name are filled by MasterDataSetEndUnitNumColumnChangeListener from
		// the looked-up unit record, and are not typed directly.
		Column endUnitId = new Column();
		endUnitId.setVisible(0);
		endUnitId.setModel("CA.END_UNIT_ID");
		Column endUnitNum = new Column();
		// END_UNIT_NUM is marked custom editable here, and its custom edit listener supplies a
		// value picked in the owner unit dialog.
		endUnitNum.setCustomEditable(true);
		endUnitNum.addColumnCustomEditListener(new com.jalratro.crosslink.finance.document.client.CurrentAccountFrame.MasterDataSetEndUnitNumColumnCustomEditListener());
		endUnitNum.addColumnChangeListener(new com.jalratro.crosslink.finance.document.client.CurrentAccountFrame.MasterDataSetEndUnitNumColumnChangeListener());
		endUnitNum.setModel("END_UNIT.END_UNIT_NUM");
		Column endUnitName = new Column();
		endUnitName.setModel("END_UNIT.END_UNIT_NAME");
		Column exAcNum = new Column();
		exAcNum.setModel("CA.EX_AC_NUM");
		Column caStatus = new Column();
		caStatus.setVisible(0);
		caStatus.setModel("CA.CA_STATUS");
		Column caStatusDesc = new Column();
		caStatusDesc.setPickList(
			new PickListDescriptor(
				caStatusDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "CA_STATUS" },
				"DESCRIPTION",
				true
			)
		);
		caStatusDesc.setModel("SYS_CODE_DESC.CA_STATUS_DESC");
		// The operator code, operator name and update time are shown only as footer labels at the
		// bottom of the form.
		Column oprId = new Column();
		oprId.setVisible(0);
		oprId.setModel("CA.OPR_ID");
		Column oprCode = new Column();
		oprCode.setModel("OPR.OPR_CODE");
		Column oprName = new Column();
		oprName.setModel("OPR.OPR_NAME");
		Column updTime = new Column();
		updTime.setModel("CA.UPD_TIME");
		// The order of this array is the default column order of the list table.
		dataSet.setColumns(
			new Column[] {unitId, unitCode, unitNum,
						  unitName, caId, caUnitId,
						  caUnitNum, caUnitName, caType,
						  caTypeDesc, balDir, balDirDesc,
						  dbBal, crBal, dbMemoBal,
						  crMemoBal, dbMaxBal, dbMinBal,
						  crMaxBal, crMinBal, dbAccBal,
						  crAccBal, dbFrzBal, crFrzBal,
						  rvaBal, pyaBal, bloMode,
						  bloModeDesc, dbInBal, dbDailyIr,
						  dbInBase, crInBal, crDailyIr,
						  crInBase, endUnitId, endUnitNum,
						  endUnitName, exAcNum, caStatus,
						  caStatusDesc, oprId, oprCode,
						  oprName, updTime
						  }
		);
		// The inlet data sets are read-only and are filled only through their providers.
		accreditDataSet = new com.borland.dx.dataset.StorageDataSet();
		// accreditProvider is already set here, because instance field initializers run before the
		// constructor body that calls initComponents.
		accreditDataSet.setProvider(accreditProvider);
		accreditDataSet.setEditable(false);
		// UNIT_ID and CA_ID mirror the two master key columns that CaAccBean sends to the server.
		Column accUnitID = new Column();
		accUnitID.setVisible(0);
		accUnitID.setModel("CA_ACC.UNIT_ID");
		Column accCaID = new Column();
		accCaID.setVisible(0);
		accCaID.setModel("CA_ACC.CA_ID");
		// DOC_TYPE is hidden but is read, together with DOC_UNIT_ID and DOC_NUM, by
		// CaAccTableMouseListener to open the source document.
		Column accDocType = new Column();
		accDocType.setVisible(0);
		accDocType.setModel("CA_ACC.DOC_TYPE");
		Column accDocTypeDesc = new Column();
		accDocTypeDesc.setPickList(
			new PickListDescriptor(
				docTypeDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "DOC_TYPE" },
				"DESCRIPTION",
				true
			)
		);
		accDocTypeDesc.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
		Column accDocUnitID = new Column();
		accDocUnitID.setVisible(0);
		accDocUnitID.setModel("CA_ACC.DOC_UNIT_ID");
		Column accDocNum = new Column();
		accDocNum.setEditable(false);
		accDocNum.setModel("CA_ACC.DOC_NUM");
		Column accDbAccVal = new Column();
		accDbAccVal.setEditable(false);
		accDbAccVal.setModel("CA_ACC.DB_ACC_VAL");
		Column accCrAccVal = new Column();
		accCrAccVal.setEditable(false);
		accCrAccVal.setModel("CA_ACC.CR_ACC_VAL");
		accreditDataSet.setColumns(
			new Column[]{accUnitID, accCaID, accDocType, accDocTypeDesc, accDocUnitID, accDocNum, accDbAccVal, accCrAccVal}
		);
		// The set is opened empty with its column structure, so accreditTable can bind to it
		// before any load.
		accreditDataSet.open();
		freezeDataSet = new com.borland.dx.dataset.StorageDataSet();
		freezeDataSet.setProvider(freezeProvider);
		freezeDataSet.setEditable(false);
		Column frzUnitID = new Column();
		frzUnitID.setVisible(0);
		frzUnitID.setModel("CA_FRZ.UNIT_ID");
		Column frzCaID = new Column();
		frzCaID.setVisible(0);
		frzCaID.setModel("CA_FRZ.CA_ID");
		// As with accreditation, DOC_TYPE, DOC_UNIT_ID and DOC_NUM are read by
		// CaFrzTableMouseListener.
		Column frzDocType = new Column();
		frzDocType.setVisible(0);
		frzDocType.setModel("CA_FRZ.DOC_TYPE");
		Column frzDocTypeDesc = new Column();
		frzDocTypeDesc.setPickList(
			new PickListDescriptor(
				docTypeDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "DOC_TYPE" },
				"DESCRIPTION",
				true
			)
		);
		frzDocTypeDesc.setEditable(false);
		frzDocTypeDesc.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
		Column frzDocUnitID = new Column();
		frzDocUnitID.setVisible(0);
		frzDocUnitID.setModel("CA_FRZ.DOC_UNIT_ID");
		Column frzDocNum = new Column();
		frzDocNum.setEditable(false);
		frzDocNum.setModel("CA_FRZ.DOC_NUM");
		Column frzDbFrzVal = new Column();
		frzDbFrzVal.setEditable(false);
		frzDbFrzVal.setModel("CA_FRZ.DB_FRZ_VAL");
		Column frzCrFrzVal = new Column();
		frzCrFrzVal.setEditable(false);
		frzCrFrzVal.setModel("CA_FRZ.CR_FRZ_VAL");
		freezeDataSet.setColumns(
			new Column[]{frzUnitID, frzCaID, frzDocType, frzDocTypeDesc, frzDocUnitID, frzDocNum, frzDbFrzVal, frzCrFrzVal}
		);
		// Opened empty, like the accreditation set. Rows come only through freezeProvider.
		freezeDataSet.open();
		groupDataSet = new com.borland.dx.dataset.StorageDataSet();
		groupDataSet.setProvider(groupProvider);
		groupDataSet.setEditable(false);
		Column grpUnitId = new Column();
		grpUnitId.setVisible(0);
		grpUnitId.setModel("CA_GRP.UNIT_ID");
		Column grpUnitCode = new Column();
		grpUnitCode.setVisible(0);
		grpUnitCode.setModel("SYS_UNIT.UNIT_CODE");
		Column grpUnitName = new Column();
		grpUnitName.setVisible(0);
		grpUnitName.setModel("SYS_UNIT.UNIT_NAME");
		// CA_GRP_ID is hidden, but CaGrpTableMouseListener reads it with UNIT_ID to open the
		// group.
		Column grpId = new Column();
		grpId.setVisible(0);
		grpId.setModel("CA_GRP.CA_GRP_ID");
		Column grpNum = new Column();
		grpNum.setModel("CA_GRP.CA_GRP_NUM");
		Column grpName = new Column();
		grpName.setModel("CA_GRP.CA_GRP_NAME");
		Column grpDbMaxBal = new Column();
		grpDbMaxBal.setModel("CA_GRP.DB_MAX_BAL");
		Column grpDbMinBal = new Column();
		grpDbMinBal.setModel("CA_GRP.DB_MIN_BAL");
		Column grpCrMaxBal = new Column();
		grpCrMaxBal.setModel("CA_GRP.CR_MAX_BAL");
		Column grpCrMinBal = new Column();
		grpCrMinBal.setModel("CA_GRP.CR_MIN_BAL");
		groupDataSet.setColumns(
			new Column[]{grpUnitId, grpUnitCode, grpUnitName,
						 grpId, grpNum, grpName,
						 grpDbMaxBal, grpDbMinBal, grpCrMaxBal,
						 grpCrMinBal
						 }
		);
		groupDataSet.open();
		
		// This listener is added before the one added in the constructor, so a new row gets zero
		// balances first and the owner unit afterwards.
		masterDataSet.addEditListener(
			new EditAdapter() {
				// Each zero is new BigDecimal(0) with scale 0. The ten balance columns and the two
				// interest base columns start at 0 instead of empty.
				public void inserted(DataSet dataSet) {
					dataSet.setBigDecimal("DB_BAL", new BigDecimal(0));
					dataSet.setBigDecimal("CR_BAL", new BigDecimal(0));
					dataSet.setBigDecimal("DB_MEMO_BAL", new BigDecimal(0));
					dataSet.setBigDecimal("CR_MEMO_BAL", new BigDecimal(0));
					dataSet.setBigDecimal("DB_ACC_BAL", new BigDecimal(0));
					dataSet.setBigDecimal("DB_FRZ_BAL", new BigDecimal(0));
					dataSet.setBigDecimal("CR_ACC_BAL", new BigDecimal(0));
					dataSet.setBigDecimal("CR_FRZ_BAL", new BigDecimal(0));
					dataSet.setBigDecimal("RVA_BAL", new BigDecimal(0));
					dataSet.setBigDecimal("PYA_BAL", new BigDecimal(0));
					dataSet.setBigDecimal("DB_IN_BASE", new BigDecimal(0));
					dataSet.setBigDecimal("CR_IN_BASE", new BigDecimal(0));
				}
			}
		);
		
		// The window title comes from the data model caption for CA.
		setTitle(DataModel.getDefault().getCaption("CA"));
		
		// The size is measured in table rows. With a row height of 16 pixels the preferred size is
		// 160 wide and 240 high.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 15));
		
		// A resize weight of 1.0 gives all extra space to the form and to the left side of
		// contentPane. A divider size of 0 hides the divider above the empty bottom panel.
		formPane.setResizeWeight(1.0);
		formPane.setDividerSize(0);
		contentPane.setResizeWeight(1.0);
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Even rows hold fields and odd rows are 5-pixel gaps. For example, grid row 4 holds
		// DB_BAL and CR_BAL, and row 5 is blank. Row 29 is the filler that takes the extra height.
		gridBagLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
		// Columns 1-2 and 4-5 hold label and field pairs; columns 0, 3 and 6 are 5-pixel margins.
		gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
		masterPanel.setLayout(gridBagLayout);
		caUnitNumLabel = new JLabel();
		// The labels of CA_UNIT_NUM, CA_TYPE, BAL_DIR, BLO_MODE and CA_STATUS use activeCaption.
		// These are columns that validateMaster requires or fills with a default.
		caUnitNumLabel.setForeground(SystemColor.activeCaption);
		caUnitNumLabel.setText(DataModel.getDefault().getLabel("CA_UNIT.CA_UNIT_NUM"));
		masterPanel.add(caUnitNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// caUnitPanel puts the number field in the center and the find button on the east side, in
		// grid column 2 of row 0.
		caUnitPanel = new JPanel();
		caUnitPanel.setLayout(new BorderLayout());
		masterPanel.add(caUnitPanel, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		caUnitNumField = new JdbTextField();
		caUnitNumField.setDataSet(masterDataSet);
		caUnitNumField.setColumnName("CA_UNIT_NUM");
		caUnitPanel.add(caUnitNumField);
		// The button is bound to the same CA_UNIT_NUM column as the field. showRowStatus enables
		// or disables both together, with the name field.
		caUnitFindButton = new JdbButton();
		caUnitFindButton.setDataSet(masterDataSet);
		caUnitFindButton.setColumnName("CA_UNIT_NUM");
		caUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
		caUnitFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		caUnitPanel.add(caUnitFindButton, BorderLayout.EAST);
		caUnitNameLabel = new JLabel();
		caUnitNameLabel.setText(DataModel.getDefault().getLabel("CA_UNIT.CA_UNIT_NAME"));
		masterPanel.add(caUnitNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		caUnitNameField = new JdbTextField();
		// The name is not editable, because the change listener on CA_UNIT_NUM writes it from the
		// looked-up unit.
		caUnitNameField.setEditable(false);
		caUnitNameField.setDataSet(masterDataSet);
		caUnitNameField.setColumns(10);
		caUnitNameField.setColumnName("CA_UNIT_NAME");
		masterPanel.add(caUnitNameField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		caTypeLabel = new JLabel();
		caTypeLabel.setForeground(SystemColor.activeCaption);
		caTypeLabel.setText(DataModel.getDefault().getLabel("CA.CA_TYPE"));
		masterPanel.add(caTypeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		// The combo is bound to the description column, so a choice runs through the pick list and
		// stores the code in CA_TYPE.
		caTypeCombo = new JdbComboBox();
		caTypeCombo.setDataSet(masterDataSet);
		caTypeCombo.setColumnName("CA_TYPE_DESC");
		// The prototype of ten 'A' characters fixes the combo's preferred width, whatever the
		// length of the descriptions.
		caTypeCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 10));
		masterPanel.add(caTypeCombo, new GridBagConstraints(2, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		balDirLabel = new JLabel();
		balDirLabel.setForeground(SystemColor.activeCaption);
		balDirLabel.setText(DataModel.getDefault().getLabel("CA.BAL_DIR"));
		masterPanel.add(balDirLabel, new GridBagConstraints(4, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		balDirCombo = new JdbComboBox();
		balDirCombo.setDataSet(masterDataSet);
		balDirCombo.setColumnName("BAL_DIR_DESC");
		balDirCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 10));
		masterPanel.add(balDirCombo, new GridBagConstraints(5, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		dbBalLabel = new JLabel();
		dbBalLabel.setText(DataModel.getDefault().getLabel("CA.DB_BAL"));
		masterPanel.add(dbBalLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		dbBalField = new JdbTextField();
		// The running balance fields are display only. Their values start from the zeros set on
		// insert.
		dbBalField.setEditable(false);
		dbBalField.setDataSet(masterDataSet);
		dbBalField.setColumnName("DB_BAL");
		masterPanel.add(dbBalField, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		crBalLabel = new JLabel();
		crBalLabel.setText(DataModel.getDefault().getLabel("CA.CR_BAL"));
		masterPanel.add(crBalLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		crBalField = new JdbTextField();
		crBalField.setEditable(false);
		crBalField.setDataSet(masterDataSet);
		crBalField.setColumnName("CR_BAL");
		masterPanel.add(crBalField, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		dbMemoBalLabel = new JLabel();
		dbMemoBalLabel.setText(DataModel.getDefault().getLabel("CA.DB_MEMO_BAL"));
		masterPanel.add(dbMemoBalLabel, new GridBagConstraints(1, 6, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		dbMemoBalField = new JdbTextField();
		dbMemoBalField.setEditable(false);
		dbMemoBalField.setDataSet(masterDataSet);
		dbMemoBalField.setColumnName("DB_MEMO_BAL");
		masterPanel.add(dbMemoBalField, new GridBagConstraints(2, 6, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		crMemoBalLabel = new JLabel();
		crMemoBalLabel.setText(DataModel.getDefault().getLabel("CA.CR_MEMO_BAL"));
		masterPanel.add(crMemoBalLabel, new GridBagConstraints(4, 6, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		crMemoBalField = new JdbTextField();
		crMemoBalField.setEditable(false);
		crMemoBalField.setDataSet(masterDataSet);
		crMemoBalField.setColumnName("CR_MEMO_BAL");
		masterPanel.add(crMemoBalField, new GridBagConstraints(5, 6, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		dbMaxBalLabel = new JLabel();
		dbMaxBalLabel.setText(DataModel.getDefault().getLabel("CA.DB_MAX_BAL"));
		masterPanel.add(dbMaxBalLabel, new GridBagConstraints(1, 8, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// The limit fields (DB_MAX_BAL, DB_MIN_BAL, CR_MAX_BAL, CR_MIN_BAL) stay editable unless
		// the critical-field parameter locks them in showRowStatus.
		dbMaxBalField = new JdbTextField();
		dbMaxBalField.setDataSet(masterDataSet);
		dbMaxBalField.setColumnName("DB_MAX_BAL");
		masterPanel.add(dbMaxBalField, new GridBagConstraints(2, 8, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		dbMinBalLabel = new JLabel();
		dbMinBalLabel.setText(DataModel.getDefault().getLabel("CA.DB_MIN_BAL"));
		masterPanel.add(dbMinBalLabel, new GridBagConstraints(4, 8, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		dbMinBalField = new JdbTextField();
		dbMinBalField.setDataSet(masterDataSet);
		dbMinBalField.setColumnName("DB_MIN_BAL");
		masterPanel.add(dbMinBalField, new GridBagConstraints(5, 8, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		crMaxBalLabel = new JLabel();
		crMaxBalLabel.setText(DataModel.getDefault().getLabel("CA.CR_MAX_BAL"));
		masterPanel.add(crMaxBalLabel, new GridBagConstraints(1, 10, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		crMaxBalField = new JdbTextField();
		crMaxBalField.setDataSet(masterDataSet);
		crMaxBalField.setColumnName("CR_MAX_BAL");
		masterPanel.add(crMaxBalField, new GridBagConstraints(2, 10, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		crMinBalLabel = new JLabel();
		crMinBalLabel.setText(DataModel.getDefault().getLabel("CA.CR_MIN_BAL"));
		masterPanel.add(crMinBalLabel, new GridBagConstraints(4, 10, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		crMinBalField = new JdbTextField();
		crMinBalField.setDataSet(masterDataSet);
		crMinBalField.setColumnName("CR_MIN_BAL");
		masterPanel.add(crMinBalField, new GridBagConstraints(5, 10, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		dbAccBalLabel = new JLabel();
		dbAccBalLabel.setText(DataModel.getDefault().getLabel("CA.DB_ACC_BAL"));
		masterPanel.add(dbAccBalLabel, new GridBagConstraints(1, 12, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		dbAccBalField = new JdbTextField();
		// setColumns(10) sets a preferred width of about ten characters for the accumulated and
		// frozen balance fields.
		dbAccBalField.setColumns(10);
		dbAccBalField.setEditable(false);
		dbAccBalField.setDataSet(masterDataSet);
		dbAccBalField.setColumnName("DB_ACC_BAL");
		masterPanel.add(dbAccBalField, new GridBagConstraints(2, 12, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		crAccBalLabel = new JLabel();
		crAccBalLabel.setText(DataModel.getDefault().getLabel("CA.CR_ACC_BAL"));
		masterPanel.add(crAccBalLabel, new GridBagConstraints(4, 12, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		crAccBalField = new JdbTextField();
		crAccBalField.setColumns(10);
		crAccBalField.setEditable(false);
		crAccBalField.setDataSet(masterDataSet);
		crAccBalField.setColumnName("CR_ACC_BAL");
		masterPanel.add(crAccBalField, new GridBagConstraints(5, 12, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		dbFrzBalLabel = new JLabel();
		dbFrzBalLabel.setText(DataModel.getDefault().getLabel("CA.DB_FRZ_BAL"));
		masterPanel.add(dbFrzBalLabel, new GridBagConstraints(1, 14, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		dbFrzBalField = new JdbTextField();
		dbFrzBalField.setColumns(10);
		dbFrzBalField.setEditable(false);
		dbFrzBalField.setDataSet(masterDataSet);
		dbFrzBalField.setColumnName("DB_FRZ_BAL");
		masterPanel.add(dbFrzBalField, new GridBagConstraints(2, 14, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		crFrzBalLabel = new JLabel();
		crFrzBalLabel.setText(DataModel.getDefault().getLabel("CA.CR_FRZ_BAL"));
		masterPanel.add(crFrzBalLabel, new GridBagConstraints(4, 14, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		crFrzBalField = new JdbTextField();
		crFrzBalField.setColumns(10);
		crFrzBalField.setEditable(false);
		crFrzBalField.setDataSet(masterDataSet);
		crFrzBalField.setColumnName("CR_FRZ_BAL");
		masterPanel.add(crFrzBalField, new GridBagConstraints(5, 14, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		rvaBalLabel = new JLabel();
		rvaBalLabel.setText(DataModel.getDefault().getLabel("CA.RVA_BAL"));
		masterPanel.add(rvaBalLabel, new GridBagConstraints(1, 16, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rvaBalField = new JdbTextField();
		rvaBalField.setEditable(false);
		rvaBalField.setDataSet(masterDataSet);
		rvaBalField.setColumnName("RVA_BAL");
		masterPanel.add(rvaBalField, new GridBagConstraints(2, 16, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		pyaBalLabel = new JLabel();
		pyaBalLabel.setText(DataModel.getDefault().getLabel("CA.PYA_BAL"));
		masterPanel.add(pyaBalLabel, new GridBagConstraints(4, 16, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		pyaBalField = new JdbTextField();
		pyaBalField.setEditable(false);
		pyaBalField.setDataSet(masterDataSet);
		pyaBalField.setColumnName("PYA_BAL");
		masterPanel.add(pyaBalField, new GridBagConstraints(5, 16, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		bloModeLabel = new JLabel();
		bloModeLabel.setForeground(SystemColor.activeCaption);
		bloModeLabel.setText(DataModel.getDefault().getLabel("CA.BLO_MODE"));
		masterPanel.add(bloModeLabel, new GridBagConstraints(1, 18, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		bloModeCombo = new JdbComboBox();
		bloModeCombo.setDataSet(masterDataSet);
		bloModeCombo.setColumnName("BLO_MODE_DESC");
		bloModeCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 10));
		masterPanel.add(bloModeCombo, new GridBagConstraints(2, 18, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		dbInBalLabel = new JLabel();
		dbInBalLabel.setText(DataModel.getDefault().getLabel("CA.DB_IN_BAL"));
		masterPanel.add(dbInBalLabel, new GridBagConstraints(4, 18, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// DB_IN_BAL and DB_DAILY_IR can be typed in, while the base fields next to them are
		// read-only.
		dbInBalField = new JdbTextField();
		dbInBalField.setDataSet(masterDataSet);
		dbInBalField.setColumnName("DB_IN_BAL");
		masterPanel.add(dbInBalField, new GridBagConstraints(5, 18, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		dbDailyIrLabel = new JLabel();
		dbDailyIrLabel.setText(DataModel.getDefault().getLabel("CA.DB_DAILY_IR"));
		masterPanel.add(dbDailyIrLabel, new GridBagConstraints(1, 20, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		dbDailyIrField = new JdbTextField();
		dbDailyIrField.setDataSet(masterDataSet);
		dbDailyIrField.setColumnName("DB_DAILY_IR");
		masterPanel.add(dbDailyIrField, new GridBagConstraints(2, 20, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		dbInBaseLabel = new JLabel();
		dbInBaseLabel.setText(DataModel.getDefault().getLabel("CA.DB_IN_BASE"));
		masterPanel.add(dbInBaseLabel, new GridBagConstraints(4, 20, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		dbInBaseField = new JdbTextField();
		dbInBaseField.setEditable(false);
		dbInBaseField.setDataSet(masterDataSet);
		dbInBaseField.setColumnName("DB_IN_BASE");
		masterPanel.add(dbInBaseField, new GridBagConstraints(5, 20, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		crInBalLabel = new JLabel();
		crInBalLabel.setText(DataModel.getDefault().getLabel("CA.CR_IN_BAL"));
		masterPanel.add(crInBalLabel, new GridBagConstraints(1, 22, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		crInBalField = new JdbTextField();
		crInBalField.setDataSet(masterDataSet);
		crInBalField.setColumnName("CR_IN_BAL");
		masterPanel.add(crInBalField, new GridBagConstraints(2, 22, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		crDailyIrLabel = new JLabel();
		crDailyIrLabel.setText(DataModel.getDefault().getLabel("CA.CR_DAILY_IR"));
		masterPanel.add(crDailyIrLabel, new GridBagConstraints(4, 22, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		crDailyIrField = new JdbTextField();
		crDailyIrField.setDataSet(masterDataSet);
		crDailyIrField.setColumnName("CR_DAILY_IR");
		masterPanel.add(crDailyIrField, new GridBagConstraints(5, 22, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		crInBaseLabel = new JLabel();
		crInBaseLabel.setText(DataModel.getDefault().getLabel("CA.CR_IN_BASE"));
		masterPanel.add(crInBaseLabel, new GridBagConstraints(1, 24, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		crInBaseField = new JdbTextField();
		crInBaseField.setEditable(false);
		crInBaseField.setDataSet(masterDataSet);
		crInBaseField.setColumnName("CR_IN_BASE");
		masterPanel.add(crInBaseField, new GridBagConstraints(2, 24, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		endUnitNumLabel = new JLabel();
		endUnitNumLabel.setText(DataModel.getDefault().getLabel("END_UNIT.END_UNIT_NUM"));
		masterPanel.add(endUnitNumLabel, new GridBagConstraints(1, 26, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// endUnitPanel pairs the END_UNIT_NUM field with its find button, in the same way as
		// caUnitPanel.
		endUnitPanel = new JPanel();
		endUnitPanel.setLayout(new BorderLayout());
		masterPanel.add(endUnitPanel, new GridBagConstraints(2, 26, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		endUnitNumField = new JdbTextField();
		endUnitNumField.setColumns(8);
		endUnitNumField.setDataSet(masterDataSet);
		endUnitNumField.setColumnName("END_UNIT_NUM");
		endUnitPanel.add(endUnitNumField);
		endUnitFindButton = new JdbButton();
		endUnitFindButton.setDataSet(masterDataSet);
		endUnitFindButton.setColumnName("END_UNIT_NUM");
		endUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
		endUnitFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		endUnitPanel.add(endUnitFindButton, BorderLayout.EAST);
		endUnitNameLabel = new JLabel();
		endUnitNameLabel.setText(DataModel.getDefault().getLabel("END_UNIT.END_UNIT_NAME"));
		masterPanel.add(endUnitNameLabel, new GridBagConstraints(4, 26, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// The end unit name is display only. It is written by the end-unit change listener and
		// cleared when the number is emptied.
		endUnitNameField = new JdbTextField();
		endUnitNameField.setColumns(16);
		endUnitNameField.setDataSet(masterDataSet);
		endUnitNameField.setColumnName("END_UNIT_NAME");
		endUnitNameField.setEditable(false);
		masterPanel.add(endUnitNameField, new GridBagConstraints(5, 26, 4, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		exAcNumLabel = new JLabel();
		exAcNumLabel.setText(DataModel.getDefault().getLabel("CA.EX_AC_NUM"));
		// EX_AC_NUM shares grid row 24 with CR_IN_BASE in the right-hand pair.
		masterPanel.add(exAcNumLabel, new GridBagConstraints(4, 24, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		exAcNumField = new JdbTextField();
		exAcNumField.setDataSet(null);
		exAcNumField.setDataSet(masterDataSet);
		exAcNumField.setColumnName("EX_AC_NUM");
		masterPanel.add(exAcNumField, new GridBagConstraints(5, 24, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		// CA_STATUS is on grid row 28, the last field row, just above the filler in row 29.
		statusLabel = new JLabel();
		statusLabel.setForeground(SystemColor.activeCaption);
		statusLabel.setText(DataModel.getDefault().getLabel("CA.CA_STATUS"));
		masterPanel.add(statusLabel, new GridBagConstraints(1, 28, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		statusCombo = new JdbComboBox();
		statusCombo.setDataSet(masterDataSet);
		statusCombo.setColumnName("CA_STATUS_DESC");
		statusCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 10));
		masterPanel.add(statusCombo, new GridBagConstraints(2, 28, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		spacerPanel = new JPanel();
		masterPanel.add(spacerPanel, new GridBagConstraints(1, 29, 6, 1, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		// The toggle uses the action's icon only. The text is cleared so the toolbar button stays
		// compact.
		detailToggle = new JToggleButton();
		detailToggle.setAction(detailAction);
		detailToggle.setText("");
		// The separator keeps the detail toggle apart from the toolbar's existing buttons.
		mainToolBar.addSeparator();
		mainToolBar.add(detailToggle);
		// inletPanel holds the tabbed tables in the center and the line count footer below them.
		// DetailAction shows or hides it.
		inletPanel.setLayout(new BorderLayout());
		inletTabs = new JTabbedPane();
		inletPanel.add(inletTabs, BorderLayout.CENTER);
		accreditPanel = new JPanel();
		accreditPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		accreditPanel.setLayout(new BorderLayout());
		// The tabs are added in the order accreditation, freeze, group. showInletStatus compares
		// the selected component against the first two panels.
		inletTabs.addTab(DataModel.getDefault().getCaption("ACCREDIT"), null,
				accreditPanel, null);
		accreditScrollPane = new TableScrollPane();
		accreditPanel.add(accreditScrollPane);
		accreditTable = new JdbTable();
		accreditTable.setName("caAccTable");
		accreditTable.setDataSet(accreditDataSet);
		// Double-clicking a line opens the document behind it, through CaAccTableMouseListener.
		accreditTable.addMouseListener(new com.jalratro.crosslink.finance.document.client.CurrentAccountFrame.CaAccTableMouseListener());
		accreditScrollPane.setViewportView(accreditTable);
		// The width is five rows and the height fifteen. With a row height of 16 pixels this gives
		// 80 by 240.
		accreditScrollPane.setPreferredSize(new Dimension(accreditTable
				.getRowHeight() * 5, accreditTable.getRowHeight() * 15));
		freezePanel = new JPanel();
		freezePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		freezePanel.setLayout(new BorderLayout());
		inletTabs.addTab(DataModel.getDefault().getCaption("FREEZE"), null,
				freezePanel, null);
		freezeScrollPane = new TableScrollPane();
		freezePanel.add(freezeScrollPane);
		freezeTable = new JdbTable();
		freezeTable.setName("caFrzTable");
		freezeTable.setDataSet(freezeDataSet);
		freezeTable.addMouseListener(new com.jalratro.crosslink.finance.document.client.CurrentAccountFrame.CaFrzTableMouseListener());
		freezeScrollPane.setViewportView(freezeTable);
		freezeScrollPane.setPreferredSize(new Dimension(freezeTable
				.getRowHeight() * 5, freezeTable.getRowHeight() * 15));
		groupPanel = new JPanel();
		groupPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		groupPanel.setLayout(new BorderLayout());
		inletTabs.addTab(DataModel.getDefault().getCaption("CA_GRP"), null,
				groupPanel, null);
		groupScrollPane = new TableScrollPane();
		groupPanel.add(groupScrollPane);
		groupTable = new JdbTable();
		groupTable.setName("caGrpTable");
		groupTable.setDataSet(groupDataSet);
		groupTable.addMouseListener(new com.jalratro.crosslink.finance.document.client.CurrentAccountFrame.CaGrpTableMouseListener());
		groupScrollPane.setViewportView(groupTable);
		groupScrollPane.setPreferredSize(new Dimension(groupTable.getRowHeight()
				* 5, groupTable.getRowHeight() * 15));
		inletFooterPanel = new JPanel();
		inletPanel.add(inletFooterPanel, BorderLayout.SOUTH);
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setAlignment(FlowLayout.RIGHT);
		inletFooterPanel.setLayout(flowLayout);
		lineCountLabel = new JLabel();
		lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		inletFooterPanel.add(lineCountLabel);
		lineCountValue = new JLabel();
		// The count starts at "0" and is rewritten by showInletStatus.
		lineCountValue.setText("0");
		inletFooterPanel.add(lineCountValue);
		// Footer columns 1-2 hold the operator label and code, column 4 the operator name, and
		// columns 6-7 the update time. The narrow columns between them are 5-pixel gaps.
		GridBagLayout gbl_formFooterPanel = new GridBagLayout();
		gbl_formFooterPanel.rowHeights = new int[] {5, 0, 5};
		gbl_formFooterPanel.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
		formFooterPanel.setLayout(gbl_formFooterPanel);
		footerFillerPanel = new JPanel();
		footerFillerPanel.setLayout(new BorderLayout());
		// The filler in column 0 has weightx 1.0, so it takes the spare width and pushes the
		// footer labels to the right.
		formFooterPanel.add(footerFillerPanel, new GridBagConstraints(0, 1,
				1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprLabel = new JLabel();
		formFooterPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		oprCodeLabel = new JdbLabel();
		formFooterPanel.add(oprCodeLabel, new GridBagConstraints(2, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		oprCodeLabel.setDataSet(masterDataSet);
		oprCodeLabel.setColumnName("OPR_CODE");
		// setLabelFor links each caption label to its data label for accessibility and mnemonics.
		oprLabel.setLabelFor(oprCodeLabel);
		oprNameLabel = new JdbLabel();
		formFooterPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");
		updTimeTitleLabel = new JLabel();
		formFooterPanel.add(updTimeTitleLabel, new GridBagConstraints(6, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		updTimeTitleLabel.setText(DataModel.getDefault().getLabel("CA.UPD_TIME"));
		updTimeLabel = new JdbLabel();
		formFooterPanel.add(updTimeLabel, new GridBagConstraints(7, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		updTimeLabel.setDataSet(masterDataSet);
		updTimeLabel.setColumnName("UPD_TIME");
		updTimeTitleLabel.setLabelFor(updTimeLabel);
		mainToolBar.addSeparator();
		unitHierLabel = new JLabel();
		unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
		mainToolBar.add(unitHierLabel);
		unitHierCombo = new JComboBox();
		// The listener is attached while the combo is still empty. prepared installs the real
		// model and triggers the first selection.
		unitHierCombo.addItemListener(new com.jalratro.crosslink.finance.document.client.CurrentAccountFrame.UnitHierComboItemListener());
		unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				12));
		mainToolBar.add(unitHierCombo);
	}
	
	/**
	 * The dialog result is returned as the new value. That value then passes through the column
	 * change listener, which looks up the unit again. Null means the dialog was cancelled and the
	 * value is kept.
	 */
	private class MasterDataSetCaUnitNumColumnCustomEditListener implements ColumnCustomEditListener {
		/**
		 * Only record 0 of the dialog result is used. Its UNIT_NUM becomes the new column value,
		 * which the change listener then resolves.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet unitSet = new TransientRecordSet();
			BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			
			if ((unitSet = SysOwnerUnitSelectDialog.select(CurrentAccountFrame.this, ownerId, "PT", null, false, true)) != null) {
				Variant var = new Variant(Variant.STRING);
				var.setString(unitSet.getRecord(0).getField("UNIT_NUM").getString());
				return var;
			} else {
				return null;
			}
		}
	}
	
	private class MasterDataSetCaUnitNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * An empty number clears the counter unit id and name. Otherwise the unit is looked up
		 * under the owner, the typed number is replaced by the stored one, and the name and id are
		 * filled in. A failed lookup is reported as error 1004 on the number field.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) {
			// An empty number makes the value itself null along with the id and name, so no stale
			// counter unit stays on the row.
			if (value.getString().length() == 0) {
				value.setNull(1);
				dataSet.setAssignedNull("CA_UNIT_ID");
				dataSet.setAssignedNull("CA_UNIT_NAME");
			} else {
				BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
				VariantHolder resource = new VariantHolder();
				resource.value = new TransientRecordSet();
				VariantHolder messageHolder = new VariantHolder();
				
				try {
					// The unit type argument is null here, while the end-unit lookup passes "PT".
					// A false result becomes an exception that carries the helper's message.
					if (!SysUnitHelper.get(ownerId, value.toString(), null, true, CurrentAccountFrame.this, resource, messageHolder)) {
						throw new Exception((String)messageHolder.value);
					}
				
					RecordSet unitSet = (RecordSet)resource.value;
					value.setString(unitSet.getRecord(0).getField("UNIT_NUM").getString());
					dataSet.setString("CA_UNIT_NAME", unitSet.getRecord(0).getField("UNIT_NAME").getString());
					dataSet.setBigDecimal("CA_UNIT_ID", unitSet.getRecord(0).getField("UNIT_ID").getNumber());
				} catch (Exception e) {
					// Any failure, including the helper's message, is rethrown as
					// DataAwareException code 1004 tied to caUnitNumField. The new value is
					// therefore not accepted and the error points at that field.
					throw new DataAwareException(1004, e.getMessage(), column, caUnitNumField);
				}
			}
		}
	}
	
	/**
	 * A new row always belongs to the logged-in owner unit. UNIT_NUM is filled with the owner
	 * code.
	 */
	private class MasterDataSetEditListener extends EditAdapter {
		/**
		 * Setting UNIT_ID to OWNER_ID here also makes canModifyRow and canDeleteRow true for the
		 * new row.
		 */
		public void inserted(DataSet dataSet) {
			dataSet.setBigDecimal("UNIT_ID", (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
			dataSet.setString("UNIT_CODE", (String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NUM", (String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
			dataSet.setString("CA_STATUS", "A");
		}
	}
	
	/**
	 * Toolbar action that shows or hides the inlet panel on the right side of contentPane.
	 * detailToggle mirrors its state.
	 */
	private class DetailAction extends AbstractAction {
		DetailAction() {
			super(DataModel.getDefault().getCaption("DETAIL"), null);
			// The icon resource is loaded only at run time, not inside a visual designer.
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/detail.png")));
			}
			putValue("ShortDescription", DataModel.getDefault().getCaption("DETAIL"));
		}
		/**
		 * The right component is removed first and added back only when the panel is visible, so
		 * that a hidden inlet takes no space in the split.
		 */
		public void actionPerformed(ActionEvent e) {
			inletPanel.setVisible(!inletPanel.isVisible());
			// The toggle is set from the panel's new visibility, so button and panel stay in step
			// even when the action is fired another way.
			detailToggle.setSelected(inletPanel.isVisible());
			contentPane.setRightComponent(null);
			if (inletPanel.isVisible()) {
				contentPane.setRightComponent(inletPanel);
			}
			contentPane.resetToPreferredSizes();
			// The footer count is refreshed for the selected tab, and pack then resizes the frame
			// to the new content.
			showInletStatus();
			pack();
		}
	}
	
	/**
	 * Works like the counter unit listener, but the lookup is limited to unit type "PT". The
	 * status of the row controls is refreshed afterwards.
	 */
	private class MasterDataSetEndUnitNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) {
			if (value.getString().length() == 0) {
				value.setNull(1);
				dataSet.setAssignedNull("END_UNIT_ID");
				dataSet.setAssignedNull("END_UNIT_NAME");
			} else {
				// Reuse the record picked in the custom editor unless the typed number differs.
				if (endUnitRecord == null || !endUnitRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
					VariantHolder resource = new VariantHolder();
					resource.value = new TransientRecordSet();
					VariantHolder messageHolder = new VariantHolder();
					
					try {
						if (!SysUnitHelper.get(
								(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), 
								value.toString(), 
								"PT", 
								true, 
								CurrentAccountFrame.this, 
								resource, 
								messageHolder
						)
						) {
							throw new Exception((String)messageHolder.value);
						}
					
						RecordSet unitSet = (RecordSet)resource.value;
						endUnitRecord = unitSet.getRecord(0);
						value.setString(endUnitRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), column, endUnitNumField);
					}
				}
				// endUnitRecord is never null here: either it matched the typed number, or the
				// lookup above has just set it.
				dataSet.setBigDecimal("END_UNIT_ID", endUnitRecord.getField("UNIT_ID").getNumber());
				dataSet.setString("END_UNIT_NAME", endUnitRecord.getField("UNIT_NAME").getString());
				// Cleared after use, so a value typed later is always looked up again and never
				// matched against an old pick.
				endUnitRecord = null;
			}
			
			// showRowStatus runs after every validation of END_UNIT_NUM, including the empty case,
			// so control states match the changed row.
			showRowStatus();
		}
	}
	
	/**
	 * The picked record is kept in endUnitRecord, so the change listener can skip a second server
	 * lookup for the same number.
	 */
	private class MasterDataSetEndUnitNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet unitSet = null;
			BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			
			if ((unitSet = SysOwnerUnitSelectDialog.select(CurrentAccountFrame.this, ownerId, "PT", null, false, true)) != null) {
				// Example: picking a unit whose UNIT_NUM is "0101" stores its record and returns
				// "0101". The change listener then finds the same number, skips the lookup, fills
				// the id and name and clears the record. Typing "0102" later finds no stored
				// record, so it is looked up.
				endUnitRecord = unitSet.getRecord(0);
				Variant var = new Variant(Variant.STRING);
				var.setString(endUnitRecord.getField("UNIT_NUM").getString());
				return var;
			} else {
				return null;
			}
		}
	}
	
	private class UnitHierComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			// Index -1 is set on purpose in prepared, and the listener ignores it.
			if (unitHierCombo.getSelectedIndex() < 0) {
				return;
			}
			
			// The code is null only for the blank entry that prepared puts first.
			String unitHierId = (String)((CodeValue)unitHierCombo.getSelectedItem()).code;
			
			if (unitHierId == null) {
				// Without a hierarchy, every listed row is the owner's own, so the unit number and
				// name columns are hidden and the NORMAL filter schema is used.
				masterDataSet.getColumn("UNIT_NUM").setVisible(0);
				masterDataSet.getColumn("UNIT_NAME").setVisible(0);
				dataSetFilterPanel.setSchema("NORMAL");
			} else {
				masterDataSet.getColumn("UNIT_NUM").setVisible(1);
				masterDataSet.getColumn("UNIT_NAME").setVisible(1);
				dataSetFilterPanel.setSchema("LOWER");
				// The LOWER schema gets the unit type "PT" for both the visible and the selectable
				// unit types, plus the chosen hierarchy id, for its unit pickers.
				dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "PT");
				dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", "PT");
				dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", unitHierId);
			}
			
			// The rows of the previous hierarchy are dropped. Rebinding the table makes it show
			// the column visibility changed above.
			masterDataSet.empty();
			listTable.setDataSet(null);
			listTable.setDataSet(masterDataSet);
			// showStatus re-enables the combo only while nothing is modified, as coded in
			// showStatus.
			showStatus();
		}
	}
	
	/**
	 * Reads accreditation lines for the current master row. The server message and the boolean
	 * result are not examined, so a failure shows as an empty or partial set.
	 */
	private class CaAccBean implements RecordSetReader {
		public RecordSet read()
		throws InterruptedException, RemoteException {
			VariantHolder resource = new VariantHolder();
			resource.value = new TransientRecordSet();
			VariantHolder messageHolder = new VariantHolder();
			
			// The key is read from masterDataSet's current row at the moment the worker runs the
			// bean, so the lines belong to whichever account is current then.
			new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CurrentAccount.class).listAccredit(
				new Object[]{
					masterDataSet.getBigDecimal("UNIT_ID"),
					masterDataSet.getBigDecimal("CA_ID")
				},
				resource,
				messageHolder
			);
			
			return (RecordSet)resource.value;
		}
	}
	
	/**
	 * Reads the freeze lines for the current master row with listFrozen. Like CaAccBean, it
	 * ignores the boolean result and the message.
	 */
	private class CaFrzBean implements RecordSetReader {
		public RecordSet read()
		throws InterruptedException, RemoteException {
			VariantHolder resource = new VariantHolder();
			resource.value = new TransientRecordSet();
			VariantHolder messageHolder = new VariantHolder();
			
			new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CurrentAccount.class).listFrozen(
				new Object[]{
					masterDataSet.getBigDecimal("UNIT_ID"),
					masterDataSet.getBigDecimal("CA_ID")
				},
				resource,
				messageHolder
			);
			
			return (RecordSet)resource.value;
		}
	}
	
	/**
	 * Reads the group lines for the current master row with listGroup. The result is returned
	 * whatever the call reports.
	 */
	private class CaGrpBean implements RecordSetReader {
		public RecordSet read()
		throws InterruptedException, RemoteException {
			VariantHolder resource = new VariantHolder();
			resource.value = new TransientRecordSet();
			VariantHolder messageHolder = new VariantHolder();
			
			new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CurrentAccount.class).listGroup(
				new Object[]{
					masterDataSet.getBigDecimal("UNIT_ID"),
					masterDataSet.getBigDecimal("CA_ID")
				},
				resource,
				messageHolder
			);
			
			return (RecordSet)resource.value;
		}
	}
	
	private class CaAccTableMouseListener extends MouseAdapter {
		/**
		 * The click count of 2 or more means a double click, and also any faster multiple click,
		 * opens the document.
		 */
		public void mouseClicked(MouseEvent e) {
			// Opens the source document of the clicked line. The master row check prevents reading
			// an inlet that has no owning account row.
			if (e.getClickCount() >= 2 && masterDataSet.getRowCount() > 0) {
				// The values are taken from the inlet set's current row, not from the clicked
				// point.
				String docType = accreditDataSet.getString("DOC_TYPE");
				Object[] docKey = new Object[]{accreditDataSet.getBigDecimal("DOC_UNIT_ID"), accreditDataSet.getString("DOC_NUM")};
				
				DocHelper.showByKey(CurrentAccountFrame.this, docType, docKey);
			}
		}
	}
	
	private class CaFrzTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2 && masterDataSet.getRowCount() > 0) {
				// Same as the accreditation table, but the document key comes from the current
				// freeze line.
				String docType = freezeDataSet.getString("DOC_TYPE");
				Object[] docKey = new Object[]{freezeDataSet.getBigDecimal("DOC_UNIT_ID"), freezeDataSet.getString("DOC_NUM")};
				
				DocHelper.showByKey(CurrentAccountFrame.this, docType, docKey);
			}
		}
	}
	
	private class CaGrpTableMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2 && masterDataSet.getRowCount() > 0) {
				// The group is opened by its owning unit and group id in a new group frame.
				Object[] key = new Object[]{groupDataSet.getBigDecimal("UNIT_ID"), groupDataSet.getBigDecimal("CA_GRP_ID")};
				
				// Each double click creates a new group frame and shows the group for that key.
				new CurrentAccountGroupFrame().showByKey(CurrentAccountFrame.this, key);
			}
		}
	}
	
	/**
	 * Field initializers run in textual order. The workers must be declared before the providers
	 * that take them, or the providers would get null.
	 */
	private VisibleWireWorker accreditWorker = new VisibleWireWorker();
	
	/**
	 * Runs the freeze loads and, through its cleaner, refreshes the status when they end.
	 */
	private VisibleWireWorker freezeWorker = new VisibleWireWorker();
	
	/**
	 * Runs the group loads. Like the other two workers, it must be initialized before its
	 * provider.
	 */
	private VisibleWireWorker groupWorker = new VisibleWireWorker();
	
	/**
	 * Its items are CodeValue entries; a null code means no hierarchy. It is disabled by
	 * showStatus while changes are pending.
	 */
	private JComboBox unitHierCombo;
	private JLabel unitHierLabel;
	
	/**
	 * Holds the unit picked in the end-unit dialog only until the next validation of END_UNIT_NUM.
	 */
	private Record endUnitRecord;
	
	private JdbComboBox balDirCombo;
	private JPanel spacerPanel;
	
	private JdbComboBox statusCombo;
	private JLabel statusLabel;
	
	private JdbTextField exAcNumField;
	private JLabel exAcNumLabel;
	
	private JdbTextField crInBaseField;
	private JLabel crInBaseLabel;
	
	private JdbTextField endUnitNameField;
	private JLabel endUnitNameLabel;
	
	private JdbButton endUnitFindButton;
	private JdbTextField endUnitNumField;
	private JPanel endUnitPanel;
	
	private JLabel endUnitNumLabel;
	
	private JdbTextField crDailyIrField;
	private JLabel crDailyIrLabel;
	
	private JdbTextField crInBalField;
	private JLabel crInBalLabel;
	
	private JdbTextField dbInBaseField;
	private JLabel dbInBaseLabel;
	
	private JdbTextField dbDailyIrField;
	private JLabel dbDailyIrLabel;
	
	private JdbTextField dbInBalField;
	private JLabel dbInBalLabel;
	
	private JdbComboBox bloModeCombo;
	private JLabel bloModeLabel;
	
	private JdbTextField pyaBalField;
	private JLabel pyaBalLabel;
	
	private JdbTextField rvaBalField;
	private JLabel rvaBalLabel;
	
	private JdbTextField dbFrzBalField;
	private JLabel dbFrzBalLabel;
	
	private JdbTextField dbAccBalField;
	private JLabel dbAccBalLabel;
	
	private JdbTextField crMaxBalField;
	private JLabel crMaxBalLabel;
	
	private JdbTextField dbMaxBalField;
	private JLabel dbMaxBalLabel;
	
	private JLabel balDirLabel;
	
	private JdbTextField crMemoBalField;
	private JLabel crMemoBalLabel;
	
	private JdbTextField dbMemoBalField;
	private JLabel dbMemoBalLabel;
	
	private JdbTextField crBalField;
	private JLabel crBalLabel;
	
	private JdbTextField dbBalField;
	private JLabel dbBalLabel;
	
	private JdbComboBox caTypeCombo;
	private JLabel caTypeLabel;
	
	private JdbTextField caUnitNameField;
	private JLabel caUnitNameLabel;
	
	private JdbButton caUnitFindButton;
	private JdbTextField caUnitNumField;
	private JPanel caUnitPanel;
	
	private JLabel caUnitNumLabel;
	
	private StorageDataSet caTypeDataSet;
	private StorageDataSet caStatusDataSet;
	private StorageDataSet bloModeDataSet;
	private StorageDataSet balDirDataSet;
	private JLabel dbMinBalLabel;
	
	private JdbTextField dbMinBalField;
	
	private JLabel crMinBalLabel;
	
	private JdbTextField crMinBalField;
	
	private JLabel crAccBalLabel;
	
	private JdbTextField crAccBalField;
	
	private JLabel crFrzBalLabel;
	
	private JdbTextField crFrzBalField;
	
	private JTabbedPane inletTabs;
	private JPanel accreditPanel;
	private TableScrollPane accreditScrollPane;
	private JdbTable accreditTable;
	
	private JPanel freezePanel;
	private TableScrollPane freezeScrollPane;
	private JdbTable freezeTable;
	
	private JToggleButton detailToggle;
	
	private StorageDataSet accreditDataSet;
	private StorageDataSet docTypeDataSet;
	private StorageDataSet freezeDataSet;
	
	private JPanel inletFooterPanel;
	private JLabel lineCountLabel;
	private JLabel lineCountValue;
	
	private JPanel footerFillerPanel;
	private JLabel oprLabel;
	private JdbLabel oprCodeLabel;
	private JdbLabel oprNameLabel;
	private JLabel updTimeTitleLabel;
	private JdbLabel updTimeLabel;
	
	private JPanel groupPanel;
	private TableScrollPane groupScrollPane;
	private JdbTable groupTable;
	
	private StorageDataSet groupDataSet;
	
	/**
	 * Raw text of the CA_CRITICAL_FIELDS parameter, read in prepareData and parsed once in
	 * prepared.
	 */
	private String criticalFieldSpec;
	
	/**
	 * Keys are the columns locked for this user. They are filled once in prepared and read in
	 * showRowStatus.
	 */
	HashMap<String, Boolean> hiddenColumnNames = new HashMap();
	
	/**
	 * Initialized as a field, so it already exists when initComponents assigns it to detailToggle.
	 */
	private DetailAction detailAction = new DetailAction();
	
	/**
	 * Each bean is declared before its provider for the same textual-order reason as the workers,
	 * so the provider never receives a null reader.
	 */
	private CaAccBean accreditBean = new CaAccBean();
	
	private RecordSetProvider accreditProvider = new RecordSetProvider(accreditBean, accreditWorker);
	
	private CaFrzBean freezeBean = new CaFrzBean();
	
	private RecordSetProvider freezeProvider = new RecordSetProvider(freezeBean, freezeWorker);
	
	private CaGrpBean groupBean = new CaGrpBean();
	
	private RecordSetProvider groupProvider = new RecordSetProvider(groupBean, groupWorker);
}
