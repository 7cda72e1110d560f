/*
 * Client frame for maintaining MAV_TYPE rows in one grid backed by lookups. The constructor builds
 * ten columns, pairing each stored code column with a description column whose pick list draws
 * from one of three lookup data sets the frame owns. prepareData fetches the MTU_TYPE list through
 * an RMI stub plus the DOC_TYPE and BOOLEAN system codes as a three-slot array, and prepared
 * filters the doc types and loads all three lookups. checkPrivileges sets the view, add, modify
 * and delete flags, and validateData rejects rows that lack required values.
 */
package com.jalratro.crosslink.material.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.material.config.intf.MavType;
import com.jalratro.crosslink.material.config.intf.MtuType;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;

public class MavTypeFrame extends SingleDataSetFrame {

	/**
	 * Lookup behind the MTU_TYPE pick list, filled from slot 0 of the prepared data.
	 */
	private StorageDataSet mtuTypeDataSet;
	/**
	 * Doc type lookup, holding only the records whose CODE is SLC after prepared filters them.
	 */
	private StorageDataSet docTypeDataSet;
	/**
	 * Boolean system codes, shared by the REL_DOC_REQD and ACTIVE pick lists.
	 */
	private StorageDataSet booleanDataSet;

	
	public MavTypeFrame() {
		// Columns are set up before pack() so the preferred size given to listTablePane in
		// initColumns is already in place when the frame is sized.
		initColumns();
		advancedFilterModeEnabled = false;
		pack();
	}
	
	private void initColumns(){
		//Lookup data sets used by the pick lists
		mtuTypeDataSet = new StorageDataSet();
        docTypeDataSet = new StorageDataSet();
        booleanDataSet = new StorageDataSet();
        
        Column c1 = new Column();
		c1.setModel("MAV_TYPE.MAV_TYPE");
		c1.setHeaderForeground(SystemColor.activeCaption);
		Column c2 = new Column();
		c2.setModel("MAV_TYPE.DESCRIPTION");
		Column c3 = new Column();
		c3.setModel("MAV_TYPE.MTU_TYPE");
		c3.setVisible(0);
		Column c4 = new Column();
		c4.setModel("MTU_TYPE.MTU_TYPE_DESC");
		c4.setHeaderForeground(SystemColor.activeCaption);
		// Choosing a DESCRIPTION from mtuTypeDataSet writes that record's MTU_TYPE into the row's
		// MTU_TYPE column (c3). The final true makes the pick list enforce that the value comes
		// from the lookup.
		c4.setPickList(new PickListDescriptor(mtuTypeDataSet, 
				new String[] { "MTU_TYPE" }, 
				new String[] { "DESCRIPTION" }, 
				new String[] { "MTU_TYPE" }, 
				"DESCRIPTION", true));
		Column c5 = new Column();
		c5.setVisible(0);
		c5.setModel("MAV_TYPE.REL_DOC_REQD");
		Column c6 = new Column();
		c6.setModel("SYS_CODE_DESC.REL_DOC_REQD_DESC");
		c6.setHeaderForeground(SystemColor.activeCaption);
		// REL_DOC_REQD here and ACTIVE in c10 both use booleanDataSet, matching on CODE and
		// copying it into their own code column.
		c6.setPickList(new PickListDescriptor(booleanDataSet, new String[] {
				"CODE" }, new String[] { "DESCRIPTION" }, new String[] {
				"REL_DOC_REQD" }, "DESCRIPTION", true));
		Column c7 = new Column();
		c7.setVisible(0);
		c7.setModel("MAV_TYPE.REL_DOC_TYPE");
		Column c8 = new Column();
		c8.setModel("SYS_CODE_DESC.REL_DOC_TYPE_DESC");
		// Only the doc types left after the SLC filter in prepared can be chosen here.
		c8.setPickList(new PickListDescriptor(docTypeDataSet, new String[] {
				"CODE" }, new String[] { "DESCRIPTION" }, new String[] {
				"REL_DOC_TYPE" }, "DESCRIPTION", true));
		Column c9 = new Column();
		c9.setModel("MAV_TYPE.ACTIVE");
		c9.setVisible(0);
		Column c10 = new Column();
		c10.setModel("SYS_CODE_DESC.ACTIVE_DESC");
		c10.setHeaderForeground(SystemColor.activeCaption);
		c10.setPickList(new PickListDescriptor(booleanDataSet, new String[] {
				"CODE" }, new String[] { "DESCRIPTION" }, new String[] {
				"ACTIVE" }, "DESCRIPTION", true));

		// The array order sets the column order in dataSet, with each description column placed
		// after the code column it fills.
		dataSet.setColumns( new com.borland.dx.dataset.Column[] {c1,c2,
				c3,c4,c5,c6,c7,c8,c9,c10});
                       
        // Sizes the grid pane from the row height, e.g. 16-pixel rows give 480 by 240.
        listTablePane.setPreferredSize(
                new Dimension(listTable.getRowHeight() * 30,
                             listTable.getRowHeight() * 15));
        setTitle(DataModel.getDefault().getCaption("MAV_TYPE"));
	}
	
	@Override
	protected Object prepareData() throws Exception {
		 // MAV_TYPE serves as both the key and the uniqueness column for the entity.
		 entityClass = MavType.class;
	        keyColumns = new String[] {"MAV_TYPE"};
	        uniqueColumns = new String[] {"MAV_TYPE"};
	        refreshWhenOpened = true;
	       

	        // Slot order matters: prepared reads index 0 as the MTU_TYPE list, 1 as DOC_TYPE and 2
	        // as BOOLEAN.
	        RecordSet[] lst_rsts = new RecordSet[3];
	        VariantHolder pckgRstHolder = new VariantHolder();
	        VariantHolder errMsgHolder = new VariantHolder();
	        MtuType refStub =
	            new RMIProxy(
	                Consumer.getDefaultConsumer().getSession()).
	                newStub(MtuType.class);
	        // The holder is primed with an empty record set, and the list call's result is read
	        // back from it. A false return aborts with the message left in errMsgHolder.
	        pckgRstHolder.value = new TransientRecordSet();
	        if (!refStub.list(null, pckgRstHolder, errMsgHolder)) {
	            throw new RemoteException( (String) errMsgHolder.value);
	        }
	        lst_rsts[0] = (RecordSet) pckgRstHolder.value;

	        //Load the lookup data (doc_type  and boolean from SysCodeHelper)
	        lst_rsts[1] = SysCodeHelper.getRecordSet("DOC_TYPE");
	        lst_rsts[2] = SysCodeHelper.getRecordSet("BOOLEAN");
	        return lst_rsts;
	}

	@Override
	protected void prepared(Object data) {
		RecordSet[] lst_rsts = (RecordSet[])data;
		
		 // Filters a clone rather than lst_rsts[1] itself, walking backwards so that deleting
		 // record i leaves the indexes still to visit unchanged. Only records whose CODE equals
		 // SLC survive, e.g. three records with one SLC leave one.
		 RecordSet docTypeRecordset = (RecordSet) lst_rsts[1].clone();
	        for (int i = docTypeRecordset.recordCount() - 1; i >= 0; --i) {
	            if (!docTypeRecordset.getRecord(i).getField("CODE").toString().equals("SLC")) {
	                docTypeRecordset.delete(i);
	            }
	        }

	        //Load data to the dataset
	        DataSetHelper.loadFromRecordSet(mtuTypeDataSet, lst_rsts[0]);
	        DataSetHelper.loadFromRecordSet(docTypeDataSet, docTypeRecordset);
	        DataSetHelper.loadFromRecordSet(booleanDataSet, lst_rsts[2]);
		
	}
	@Override
	protected void checkPrivileges() throws Exception {

		// Each flag comes from its own validate call for a MAV_TYPE_* right, all with a null first
		// argument and Global.UNKNOWN_ID, and the one reasonHolder is passed to every call.
		VariantHolder reasonHolder = new VariantHolder();

        canView = SysUserPaHelper.validate(null, "MAV_TYPE_VIEW", Global.UNKNOWN_ID, reasonHolder);
        canInsert = SysUserPaHelper.validate(null, "MAV_TYPE_ADD",Global.UNKNOWN_ID, reasonHolder);
        canModify = SysUserPaHelper.validate(null, "MAV_TYPE_MODIFY",Global.UNKNOWN_ID, reasonHolder);
        canDelete = SysUserPaHelper.validate(null, "MAV_TYPE_DELETE",Global.UNKNOWN_ID, reasonHolder);
	}

	@Override
	protected void validateData(ReadWriteRow dataRow,
			ReadRow sequenceSetRow) throws Exception {

		// Checks run in a fixed order, and the first empty value throws, so a row missing several
		// values reports only the first one.
		if (dataRow.getString("MAV_TYPE").length() == 0) {
            throw new ColumnRequiredException(dataRow.getColumn("MAV_TYPE"),
                                              listTable);
        }

        if (dataRow.getString("DESCRIPTION").length() == 0) {
            throw new ColumnRequiredException(dataRow.getColumn("DESCRIPTION"),
                                              listTable);
        }

        // For code columns the exception names the matching description column, the one the user
        // edits through a pick list, rather than the stored code column.
        if (dataRow.getString("MTU_TYPE").length() == 0) {
            throw new ColumnRequiredException(dataRow.getColumn("MTU_TYPE_DESC"),
                                              listTable);
        }

        if (dataRow.getString("REL_DOC_REQD").length() == 0) {
            throw new ColumnRequiredException(dataRow.getColumn("REL_DOC_REQD_DESC"),
                                              listTable);
        }

        // REL_DOC_TYPE is required only when BoolStr reads REL_DOC_REQD as true; otherwise an
        // empty doc type passes.
        if (BoolStr.getBoolean(dataRow.getString("REL_DOC_REQD")) &&
            dataRow.getString("REL_DOC_TYPE").length() == 0) {
            throw new ColumnRequiredException(dataRow.getColumn("REL_DOC_TYPE_DESC"),
                                              listTable);
        }
        
        if (dataRow.getString("ACTIVE").length() == 0) {
            throw new ColumnRequiredException(dataRow.getColumn("ACTIVE_DESC"),
                                              listTable);
        }
		
	}

}
