/*
 * Editable timesheet grid in which each row records one employee's arrival and departure for a
 * work date and shift. Three lookup data sets (shifts, arrival status codes, departure status
 * codes) start empty in initColumns. prepareData fetches their record sets, prepared loads them,
 * and they feed the pick lists of the shift and status columns. Entering an employee number, by
 * dialog or by typing, resolves the person through selectedPersonnel, which both employee-number
 * listeners share, and fills EMPL_ID and EMPL_NAME. Choosing a shift copies its start and end
 * times into ARV_TIME and DPT_TIME, and validateData rejects rows that lack required values.
 */
package com.jalratro.crosslink.humanresource.timebook.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.humanresource.config.intf.Shift;
import com.jalratro.crosslink.humanresource.timebook.intf.TimeBook;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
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
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.math.BigDecimal;

public class TimeBookFrame extends SingleDataSetFrame {
	/**
	 * Shifts keyed by SHF_ID with their FROM_TIME and TO_TIME. This is the pick list source for
	 * the shift name column and is searched by DataSetShfIdColumnChangeListener to fill the
	 * arrival and departure times.
	 */
	private StorageDataSet shiftSet;
	/**
	 * Code and description pairs for arrival status; dptStatusSet holds the same two columns for
	 * departure status.
	 */
	private StorageDataSet arvStatusSet;
	private StorageDataSet dptStatusSet;
	/**
	 * The last personnel record picked in the dialog or fetched by lookup for the employee number
	 * column. The change listener reuses it when its PRSNL_NUM equals the entered value, which
	 * avoids a server call; it stays null until first set.
	 */
	private Record selectedPersonnel = null;
	
	public TimeBookFrame() {
    	//#Initialize frame
    	try {
			// An exception here is only printed, so the frame is still packed with whatever
			// columns were set up before the failure.
			initColumns();
		} catch (Exception e) {
			e.printStackTrace();
		}
		//#Pack frame
		this.pack(); 
	}

	private void initColumns() throws Exception {
		//#Lookup data sets for the pick lists
		shiftSet = new StorageDataSet();
		Column column17 = new Column();
		column17.setModel("WTT_SHF.SHF_ID");
		Column column18 = new Column();
		column18.setModel("WTT_SHF.SHF_NAME");
		Column column19 = new Column();
		column19.setModel("WTT_SHF.FROM_TIME");
		Column column20 = new Column();
		column20.setModel("WTT_SHF.TO_TIME");
		shiftSet.setColumns(new Column[] {column17, column18, column19, column20});
		// Each lookup set is opened empty here and gets rows only when prepared loads them, so the
		// pick lists have nothing to offer before that.
		shiftSet.open();
		
		arvStatusSet = new StorageDataSet();
		Column arvCodeColumn = new Column();
		arvCodeColumn.setModel("SYS_CODE_DTL.CODE");
		Column arvDescColumn = new Column();
		arvDescColumn.setModel("SYS_CODE_DTL.DESCRIPTION");
		arvStatusSet.setColumns(new Column[] {arvCodeColumn, arvDescColumn});
		arvStatusSet.open();
		
		dptStatusSet = new StorageDataSet();
		Column dptCodeColumn = new Column();
		dptCodeColumn.setModel("SYS_CODE_DTL.CODE");
		Column dptDescColumn = new Column();
		dptDescColumn.setModel("SYS_CODE_DTL.DESCRIPTION");
		dptStatusSet.setColumns(new Column[] {dptCodeColumn, dptDescColumn});
		dptStatusSet.open();
		
		//#Column define
		Column column1 = new Column();
		column1.setVisible(0);
		column1.setModel("TIME_BOOK.UNIT_ID");
		Column column2 = new Column();
		column2.setVisible(0);
		column2.setModel("TIME_BOOK.EMPL_ID");
		Column column3 = new Column();
		column3.setHeaderForeground(SystemColor.activeCaption);
		column3.setCustomEditable(true);
		// The custom edit listener fills the cell from the personnel dialog, and the change
		// listener then checks whatever value results and fills EMPL_ID and EMPL_NAME.
		column3.addColumnCustomEditListener(new DataSetEmplNumColumnCustomEditListener());
		column3.addColumnChangeListener(new DataSetEmplNumColumnChangeListener());
		column3.setModel("EMPLOYEE.EMPL_NUM");
		Column column4 = new Column();
		column4.setEditable(false);
		column4.setModel("EMPLOYEE.EMPL_NAME");
		Column column5 = new Column();
		column5.setHeaderForeground(SystemColor.activeCaption);
		column5.setModel("TIME_BOOK.WORK_DATE");
		Column column6 = new Column();
		// SHF_ID gets its value from the shift name pick list below, and each change copies that
		// shift's times into ARV_TIME and DPT_TIME.
		column6.addColumnChangeListener(new DataSetShfIdColumnChangeListener());
		column6.setVisible(0);
		column6.setModel("WTT_SHF.SHF_ID");
		Column column7 = new Column();
		column7.setHeaderForeground(SystemColor.activeCaption);
		// The user chooses by SHF_NAME from shiftSet, and the matching SHF_ID is copied into this
		// row's SHF_ID column; the last argument is the pick list's enforce-integrity flag.
		column7.setPickList(new PickListDescriptor(shiftSet,
				new String[] {"SHF_ID"},
				new String[] {"SHF_NAME"},
				new String[] {"SHF_ID"},
				"SHF_NAME",
				true));
		column7.setModel("WTT_SHF.SHF_NAME");
		Column column8 = new Column();
		column8.setEditable(false);
		// ARV_TIME and DPT_TIME are read-only in the grid and are filled from the chosen shift's
		// FROM_TIME and TO_TIME by the SHF_ID listener.
		column8.setModel("TIME_BOOK.ARV_TIME");
		Column column9 = new Column();
		column9.setEditable(false);
		column9.setModel("TIME_BOOK.DPT_TIME");
		Column column10 = new Column();
		column10.setVisible(0);
		column10.setModel("TIME_BOOK.ARV_STATUS");
		Column column11 = new Column();
		column11.setHeaderForeground(SystemColor.activeCaption);
		// This follows the same pattern as the shift pick list: the chosen DESCRIPTION is shown
		// here and its CODE is written into ARV_STATUS, and column13 does the same for DPT_STATUS.
		column11.setPickList(new PickListDescriptor(arvStatusSet,
				new String[] {"CODE"},
				new String[] {"DESCRIPTION"},
				new String[] {"ARV_STATUS"},
				"DESCRIPTION",
				true));
		column11.setModel("SYS_CODE_DESC.ARV_STATUS_DESC");
		Column column12 = new Column();
		column12.setVisible(0);
		column12.setModel("TIME_BOOK.DPT_STATUS");
		Column column13 = new Column();
		column13.setHeaderForeground(SystemColor.activeCaption);
		column13.setPickList(new PickListDescriptor(dptStatusSet,
				new String[] {"CODE"},
				new String[] {"DESCRIPTION"},
				new String[] {"DPT_STATUS"},
				"DESCRIPTION",
				true));
		column13.setModel("SYS_CODE_DESC.DPT_STATUS_DESC");
		Column column14 = new Column();
		column14.setVisible(0);
		column14.setModel("TIME_BOOK.OPR_ID");
		Column column15 = new Column();
		column15.setEditable(false);
		column15.setModel("OPR.OPR_NUM");
		Column column16 = new Column();
		column16.setEditable(false);
		column16.setModel("OPR.OPR_NAME");
		Column updTimeColumn = new Column();
		updTimeColumn.setEditable(false);
		updTimeColumn.setModel("TIME_BOOK.UPD_TIME");
		Column remarksColumn = new Column();
		remarksColumn.setModel("TIME_BOOK.REMARKS");
		//DataSet initialize
		dataSet.setColumns(new Column[] {column1, column2, column3, column4, column5, 
			column6, column7, column8, column9, column10, 
			column11, column12, column13, column14, column15, 
			column16, updTimeColumn, remarksColumn});
		//#Show frame title
		this.setTitle(DataModel.getDefault().getCaption("TIME_BOOK"));
		//#Show data grid
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35,
			listTable.getRowHeight() * 16));
	}
	
	/**
	 * Sets the entity class and a composite key of unit, employee, work date and shift, so one row
	 * exists per employee per shift per day. It then fetches the full shift list from the Shift
	 * service plus the ARV_STATUS and DPT_STATUS code sets. The array order (shift, arrival,
	 * departure) must match the indices prepared reads.
	 */
	protected Object prepareData() throws Exception {
		//#Set entity class
		entityClass = TimeBook.class;
		//#Set primary keys
		keyColumns = new String[] {"UNIT_ID",
								"EMPL_ID",
								"WORK_DATE",
								"SHF_ID"};
		//#Prepare record set for shift
		VariantHolder params = new VariantHolder();
		// The service fills this empty record set through the holder; the null first argument
		// means no condition is passed.
		params.value = new TransientRecordSet();
		VariantHolder errmsg = new VariantHolder();
		//#Get business proxy
		Shift bizProxy = new RMIProxy(Consumer.getDefaultConsumer().getSession()
				).newStub(Shift.class);
		// A false return means the list call failed, and the message the service left in errmsg
		// becomes the RemoteException text, which stops preparation.
		if (!bizProxy.list(null, params, errmsg)) {
			throw new RemoteException((String) errmsg.value);
		}
		RecordSet[] recordSets = new RecordSet[3];
		recordSets[0] = (RecordSet) params.value;
		//#Prepare record set for ARV_STATUS
		recordSets[1] = SysCodeHelper.getRecordSet("ARV_STATUS");
		//#Prepare record set for DPT_STATUS
		recordSets[2] = SysCodeHelper.getRecordSet("DPT_STATUS");
		//#Return
		return recordSets;
	}

	/**
	 * Casts the data to the RecordSet array built by prepareData and loads each entry into its
	 * lookup set by index, so a differently shaped array fails with a cast or index exception.
	 */
	protected void prepared(Object data) {
        //#Record sets loaded
		DataSetHelper.loadFromRecordSet(shiftSet, ((RecordSet[]) data)[0]);
		DataSetHelper.loadFromRecordSet(arvStatusSet, ((RecordSet[]) data)[1]);
		DataSetHelper.loadFromRecordSet(dptStatusSet, ((RecordSet[]) data)[2]);
	}
	
	protected void prepareConditions() {
		//#Condition items bind to picker
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"OPR_NUM"}, new ConditionValuePickable() {
			// Binds a picker to the OPR_NUM condition so its value is chosen from a personnel
			// dialog for the owner taken from the OWNER_ID environment value.
			public boolean pick(ConditionItem item, VariantHolder<Object> value) {
                Object newValue = null;
                RecordSet pickedSet = null;
                if (item.name.equals("OPR_NUM")) {
                    pickedSet = SysOwnerPersonnelSelectDialog.select(TimeBookFrame.this,
                            					(BigDecimal) Consumer.getDefaultConsumer()
                            					.getEnv("OWNER_ID"), "US", null, true, true);
                    if (pickedSet != null) {
                        // Several picked records give a String array of their PRSNL_NUM values
                        // (three picks give a three-element array), while a single pick gives a
                        // plain String.
                        if (pickedSet.recordCount() > 1) {
                            newValue = new String[pickedSet.recordCount()];
                            for (int i = 0; i < pickedSet.recordCount(); i++) {
                                ((String[]) newValue)[i] = pickedSet.getRecord(i)
                                            											.getField("PRSNL_NUM")
                                            											.getString();
                            }
                        } else {
                            newValue = pickedSet.getRecord(0).getField("PRSNL_NUM")
                                        							.getString();
                        }
                    }
                }
                // A cancelled dialog, which returns a null set, leaves value untouched and makes
                // pick return false.
                if (newValue != null) {
                    value.value = newValue;
                }
                return newValue != null;
            }
		});
	}
	
    /**
     * Each of the four flags comes from its own privilege check against Global.UNKNOWN_ID.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder errmsgHolder = new VariantHolder();
        
        canView = SysUserPaHelper.validate(null, "TIME_BOOK_VIEW",
                												Global.UNKNOWN_ID, errmsgHolder);
        canInsert = SysUserPaHelper.validate(null, "TIME_BOOK_ADD",
                												Global.UNKNOWN_ID, errmsgHolder);
        canModify = SysUserPaHelper.validate(null, "TIME_BOOK_MODIFY",
                												Global.UNKNOWN_ID, errmsgHolder);
        canDelete = SysUserPaHelper.validate(null, "TIME_BOOK_DELETE",
                												Global.UNKNOWN_ID, errmsgHolder);
    }
    
    @Override
    protected void initializeFilter(DataSet filter) {
    	super.initializeFilter(filter);
	}
    /**
     * Checks the required columns in a fixed order and throws on the first gap, so only one
     * missing column is reported at a time. EMPL_NUM and SHF_NAME are tested as empty strings, the
     * two status descriptions with isNull.
     */
    protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
    	if (row.getString("EMPL_NUM").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("EMPL_NUM"), listTable);
        }
    	if (row.isNull("WORK_DATE")) {
            throw new ColumnRequiredException(row.getColumn("WORK_DATE"), listTable);
        }
    	if (row.getString("SHF_NAME").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("SHF_NAME"), listTable);
        }
    	if (row.isNull("ARV_STATUS_DESC")) {
            throw new ColumnRequiredException(row.getColumn("ARV_STATUS_DESC"), listTable);
        }
    	if (row.isNull("DPT_STATUS_DESC")) {
            throw new ColumnRequiredException(row.getColumn("DPT_STATUS_DESC"), listTable);
        }
	}
    
    /**
     * Shows the personnel dialog for the OWNER_ID owner. The first picked record is cached in
     * selectedPersonnel before its PRSNL_NUM is returned as the cell value, so the change listener
     * can match it and skip a server lookup. A cancelled dialog returns null.
     */
    private class DataSetEmplNumColumnCustomEditListener implements ColumnCustomEditListener {
        //#Custom edit
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet pickedSet = SysOwnerPersonnelSelectDialog.select(
                                        TimeBookFrame.this, (BigDecimal) Consumer
                                        .getDefaultConsumer().getEnv("OWNER_ID"), "EM",
                                        null, false, true);
            if (pickedSet != null) {
                selectedPersonnel = pickedSet.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(selectedPersonnel.getField("PRSNL_NUM").getString());
                return v;
            } else {
                return null;
            }
        }

    }
    private class DataSetEmplNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // An empty number nulls the cell and also clears EMPL_ID and EMPL_NAME, so deleting
            // E001 empties all three.
            if (newValue.getString().toString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("EMPL_ID");
                dataSet.setAssignedNull("EMPL_NAME");
            } else {
                // A lookup runs only when nothing is cached or the cached PRSNL_NUM differs.
                // Picking E001 in the dialog and then validating E001 reuses the cache, while
                // typing E002 afterwards fetches E002 from the server.
                if ((selectedPersonnel == null) ||
                    (!selectedPersonnel.getField("PRSNL_NUM").getString()
                     .equals(newValue.getString()))) {
                    VariantHolder entity = new VariantHolder();
                    entity.value = new TransientRecordSet();
                    VariantHolder errmsg = new VariantHolder();
                    try {
                        if (!SysPersonnelHelper.
                            get((BigDecimal) Consumer.getDefaultConsumer()
                                .getEnv("OWNER_ID"), newValue.toString(), "EM", true,
                                TimeBookFrame.this, entity, errmsg)) {
                           throw new Exception((String) errmsg.value);
                        }
                        selectedPersonnel = ((RecordSet) entity.value).getRecord(0);
                        // The entered value is replaced with the PRSNL_NUM of the fetched record.
                        newValue.setString(selectedPersonnel.getField("PRSNL_NUM")
                                        .getString());
                    } catch (Exception e) {
                        // Any lookup failure, including the service's own error text, is rethrown
                        // as a DataAwareException tied to this column, so the error is reported
                        // against the employee number cell.
                        throw new DataAwareException(1004,
                                                     e.getMessage(), column, null);
                    }
                }
                // Here selectedPersonnel matches the entered number, whether it was cached or just
                // fetched, and it supplies the EMPL_ID key and the read-only EMPL_NAME.
                dataSet.setBigDecimal("EMPL_ID",
                        selectedPersonnel.getField("PRSNL_ID").getNumber());
                dataSet.setString("EMPL_NAME",
                        selectedPersonnel.getField("FULL_NAME").getString());
            }
        }

    }
    
    private class DataSetShfIdColumnChangeListener extends ColumnChangeAdapter {
		//#When data change
        public void changed(DataSet dataSet, Column column, Variant newValue) {
        	// A null SHF_ID clears both times. Otherwise the shift is searched in shiftSet and its
        	// times are copied, and when no shift matches the existing times stay as they are.
        	if (dataSet.getString("SHF_ID") != null) {
        		DataRow row = new DataRow(shiftSet, new String[] {"SHF_ID"});
    			row.setString("SHF_ID", dataSet.getString("SHF_ID"));
    			if (shiftSet.locate(row, Locate.FIRST)) {
    				dataSet.setTime("ARV_TIME", shiftSet.getTime("FROM_TIME"));
    				dataSet.setTime("DPT_TIME", shiftSet.getTime("TO_TIME"));
    			}
        	} else {
        		dataSet.setAssignedNull("ARV_TIME");
        		dataSet.setAssignedNull("DPT_TIME");
        	}
        }
    }

}
