/*
 * Provides an editing frame for SRP_TYPE records on top of the single-dataset frame base. The
 * constructor builds the record's columns, pairing each stored code column with a description
 * column whose pick list draws from one of three code datasets. prepareData sets the entity and
 * key settings and fetches the BOOLEAN, SRP_KIND and CF_CODE code sets, which prepared then loads
 * into those datasets. checkPrivileges sets the view, add, modify and delete flags from permission
 * codes, and validateData rejects a row as soon as it finds an empty required value.
 */
package com.jalratro.crosslink.retail.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.config.intf.SrpType;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;

public class SrpTypeFrame extends SingleDataSetFrame {
	public SrpTypeFrame() {
		// The columns and the table pane's preferred size are set up before pack(), so the frame
		// is sized around them.
		initColumns();
        advancedFilterModeEnabled = false;

		pack();
	}

	private void initColumns() {
		// The code datasets are created first because the pick list descriptors below keep these
		// references; their rows arrive later through prepared.
		booleanCodes = new StorageDataSet();
		cfCodes = new StorageDataSet();
		srpKindCodes = new StorageDataSet();

		Column srpTypeColumn = new Column();
		srpTypeColumn.setModel("SRP_TYPE.SRP_TYPE");
		srpTypeColumn.setHeaderForeground(SystemColor.activeCaption);

		Column descriptionColumn = new Column();
		descriptionColumn.setModel("SRP_TYPE.DESCRIPTION");
		descriptionColumn.setHeaderForeground(SystemColor.activeCaption);

		// SRP_KIND holds the stored code, and the SRP_KIND_DESC column below is the one the user
		// picks from to fill it.
		Column srpKindColumn = new Column();
		srpKindColumn.setModel("SRP_TYPE.SRP_KIND");
		srpKindColumn.setVisible(0);

        Column srpKindDescColumn = new Column();
        srpKindDescColumn.setModel("SYS_CODE_DESC.SRP_KIND_DESC");
        srpKindDescColumn.setHeaderForeground(SystemColor.activeCaption);
        // The pick list shows DESCRIPTION from srpKindCodes and copies the chosen row's CODE into
        // SRP_KIND; the final true makes the descriptor enforce that the value comes from the
        // list.
        srpKindDescColumn.setPickList(new PickListDescriptor(srpKindCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SRP_KIND"}, "DESCRIPTION", true));
        
		Column srpKindAltColumn = new Column();
		srpKindAltColumn.setModel("SRP_TYPE.SRP_KIND_ALT");
		srpKindAltColumn.setVisible(0);

        Column srpKindAltDescColumn = new Column();
        srpKindAltDescColumn.setModel("SYS_CODE_DESC.SRP_KIND_ALT_DESC");
        srpKindAltDescColumn.setHeaderForeground(SystemColor.activeCaption);
        // Every flag column from here on shares the single booleanCodes dataset, so these pick
        // lists all offer the same BOOLEAN code set while each writes into its own code column.
        srpKindAltDescColumn.setPickList(new PickListDescriptor(booleanCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SRP_KIND_ALT"}, "DESCRIPTION", true));
        
		Column cfCodeColumn = new Column();
		cfCodeColumn.setModel("SRP_TYPE.CF_CODE");
		cfCodeColumn.setVisible(0);

        Column cfCodeDescColumn = new Column();
        cfCodeDescColumn.setModel("SYS_CODE_DESC.CF_CODE_DESC");
        cfCodeDescColumn.setPickList(new PickListDescriptor(cfCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CF_CODE"}, "DESCRIPTION", true));
        
		Column cfCodeAltColumn = new Column();
		cfCodeAltColumn.setModel("SRP_TYPE.CF_CODE_ALT");
		cfCodeAltColumn.setVisible(0);

        Column cfCodeAltDescColumn = new Column();
        cfCodeAltDescColumn.setModel("SYS_CODE_DESC.CF_CODE_ALT_DESC");
        cfCodeAltDescColumn.setHeaderForeground(SystemColor.activeCaption);
        cfCodeAltDescColumn.setPickList(new PickListDescriptor(booleanCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CF_CODE_ALT"}, "DESCRIPTION", true));
        
		Column relUnitReqdColumn = new Column();
		relUnitReqdColumn.setModel("SRP_TYPE.REL_UNIT_REQD");
		relUnitReqdColumn.setVisible(0);

        Column relUnitReqdDescColumn = new Column();
        relUnitReqdDescColumn.setModel("SYS_CODE_DESC.REL_UNIT_REQD_DESC");
        relUnitReqdDescColumn.setHeaderForeground(SystemColor.activeCaption);
        relUnitReqdDescColumn.setPickList(new PickListDescriptor(booleanCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"REL_UNIT_REQD"}, "DESCRIPTION", true));
        
		Column scInvColumn = new Column();
		scInvColumn.setModel("SRP_TYPE.SC_INV");
		scInvColumn.setVisible(0);

        Column scInvDescColumn = new Column();
        scInvDescColumn.setModel("SYS_CODE_DESC.SC_INV_DESC");
        scInvDescColumn.setHeaderForeground(SystemColor.activeCaption);
        scInvDescColumn.setPickList(new PickListDescriptor(booleanCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SC_INV"}, "DESCRIPTION", true));
        
		Column scInvAltColumn = new Column();
		scInvAltColumn.setModel("SRP_TYPE.SC_INV_ALT");
		scInvAltColumn.setVisible(0);

        Column scInvAltDescColumn = new Column();
        scInvAltDescColumn.setModel("SYS_CODE_DESC.SC_INV_ALT_DESC");
        scInvAltDescColumn.setHeaderForeground(SystemColor.activeCaption);
        scInvAltDescColumn.setPickList(new PickListDescriptor(booleanCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SC_INV_ALT"}, "DESCRIPTION", true));
        
		Column haReqdColumn = new Column();
		haReqdColumn.setModel("SRP_TYPE.HA_REQD");
		haReqdColumn.setVisible(0);

        Column haReqdDescColumn = new Column();
        haReqdDescColumn.setModel("SYS_CODE_DESC.HA_REQD_DESC");
        haReqdDescColumn.setHeaderForeground(SystemColor.activeCaption);
        haReqdDescColumn.setPickList(new PickListDescriptor(booleanCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"HA_REQD"}, "DESCRIPTION", true));
        
		Column activeColumn = new Column();
		activeColumn.setModel("SRP_TYPE.ACTIVE");
		activeColumn.setVisible(0);

        Column activeDescColumn = new Column();
        activeDescColumn.setModel("SYS_CODE_DESC.ACTIVE_DESC");
        activeDescColumn.setHeaderForeground(SystemColor.activeCaption);
        activeDescColumn.setPickList(new PickListDescriptor(booleanCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"ACTIVE"}, "DESCRIPTION", true));

		// This array fixes the dataset's column order, with each code column placed just before
		// the description column that fills it.
		dataSet.setColumns(new Column[] { srpTypeColumn, descriptionColumn,
				srpKindColumn, srpKindDescColumn, srpKindAltColumn,
				srpKindAltDescColumn, cfCodeColumn, cfCodeDescColumn,
				cfCodeAltColumn, cfCodeAltDescColumn, relUnitReqdColumn,
				relUnitReqdDescColumn, scInvColumn, scInvDescColumn,
				scInvAltColumn, scInvAltDescColumn, haReqdColumn,
				haReqdDescColumn, activeColumn, activeDescColumn });
        
		this.setTitle(DataModel.getDefault().getCaption("SRP_TYPE"));
        // The size is measured in row heights, so a row height of 16 pixels gives a preferred pane
        // size of 480 by 240.
        listTablePane.setPreferredSize(new Dimension(
                listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));
	}

	/**
	 * These code datasets back the pick lists and are filled once prepared receives the fetched
	 * record sets.
	 */
	private StorageDataSet booleanCodes;
	private StorageDataSet srpKindCodes;
	private StorageDataSet cfCodes;

	/**
	 * Besides fetching the code sets, this sets the frame's entity class and key settings, with
	 * SRP_TYPE serving as both the key column and the unique column.
	 */
	protected Object prepareData() throws Exception {
		entityClass = SrpType.class;

		keyColumns = new String[] { "SRP_TYPE" };
		uniqueColumns = new String[] { "SRP_TYPE" };

		refreshWhenOpened = true;

		// The order of this array fixes the indexes that prepared reads: 0 is BOOLEAN, 1 is
		// SRP_KIND and 2 is CF_CODE.
		return new RecordSet[] {
				SysCodeHelper.getRecordSet("BOOLEAN"),
				SysCodeHelper.getRecordSet("SRP_KIND"),
				SysCodeHelper.getRecordSet("CF_CODE")};
	}

	/**
	 * Receives the array returned by prepareData and copies each record set into the dataset that
	 * its pick lists read.
	 */
	protected void prepared(Object data) {
		RecordSet[] codes = (RecordSet[])data;

		DataSetHelper.loadFromRecordSet(booleanCodes, codes[0]);
		DataSetHelper.loadFromRecordSet(srpKindCodes, codes[1]);
		DataSetHelper.loadFromRecordSet(cfCodes, codes[2]);
	}

	protected void checkPrivileges() throws Exception {
		// One holder is passed to all four permission checks, and each check's boolean result sets
		// one of the four access flags.
		VariantHolder resultHolder = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "SRP_TYPE_VIEW",
				Global.UNKNOWN_ID, resultHolder);
		canInsert = SysUserPaHelper.validate(null, "SRP_TYPE_ADD",
				Global.UNKNOWN_ID, resultHolder);
		canModify = SysUserPaHelper.validate(null, "SRP_TYPE_MODIFY",
				Global.UNKNOWN_ID, resultHolder);
		canDelete = SysUserPaHelper.validate(null, "SRP_TYPE_DELETE",
				Global.UNKNOWN_ID, resultHolder);
	}

	/**
	 * The checks read the stored code columns, but for picked codes they report the error against
	 * the matching *_DESC column, which is the one the user edits; the first empty value found
	 * stops validation with a ColumnRequiredException.
	 */
	protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
		if (row.getString("SRP_TYPE").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("SRP_TYPE"),
					listTable);
		}

        if (row.getString("DESCRIPTION").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("DESCRIPTION"),
					listTable);
		}

		if (row.getString("SRP_KIND").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("SRP_KIND_DESC"),
					listTable);
		}

		if (row.getString("SRP_KIND_ALT").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("SRP_KIND_ALT_DESC"),
					listTable);
		}

        if (row.getString("CF_CODE_ALT").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("CF_CODE_ALT_DESC"),
                    listTable);
        }

        if (row.getString("SC_INV").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("SC_INV_DESC"),
                    listTable);
        }

        if (row.getString("SC_INV_ALT").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("SC_INV_ALT_DESC"),
                    listTable);
        }

        if (row.getString("ACTIVE").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("ACTIVE"),
					listTable);
		}
	}
}
