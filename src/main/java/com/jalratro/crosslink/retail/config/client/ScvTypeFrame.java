/*
 * Builds a single-grid editor for SCV_TYPE rows. From the third column on, each coded value
 * appears twice: a stored column and a description column whose pick list copies the chosen CODE
 * back into it. Four lookup data sets supply those lists. The BOOLEAN system-code set is shared by
 * five flag columns, and each of the others serves one column. prepareData fetches the system-code
 * record sets, prepared loads them in matching order, checkPrivileges sets the permission flags,
 * and validateData rejects rows whose required columns are blank after trimming.
 */
package com.jalratro.crosslink.retail.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.config.intf.ScvType;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;

public class ScvTypeFrame extends SingleDataSetFrame
{
    /**
     * BOOLEAN system codes, shared by the SCB_TYPE_ALT, SRP_KIND_ALT, CF_CODE_ALT, CUST_REQD and
     * ACTIVE pick lists.
     */
    private StorageDataSet booleanDataSet;
    /**
     * Each of these three holds one system-code group and feeds exactly one pick list.
     */
    private StorageDataSet scbTypeDataSet;
    private StorageDataSet srpKindDataSet;
    private StorageDataSet cfCodeDataSet;

    public ScvTypeFrame()
    {
        // An exception from initComponents is printed and the frame is built anyway, with every
        // step after the failure skipped.
        try
        {
            initComponents();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        advancedFilterModeEnabled = false;
        pack();
    }

    /**
     * From column2 on, columns come in pairs: an even-numbered column holds the stored SCV_TYPE
     * value, and the odd one after it shows a SYS_CODE_DESC description chosen from a pick list.
     */
    private void initComponents() throws Exception
    {
        booleanDataSet = new StorageDataSet();
        scbTypeDataSet = new StorageDataSet();
        srpKindDataSet = new StorageDataSet();
        cfCodeDataSet = new StorageDataSet();

        Column column0 = new Column();
        // The header color is set on this key column and on each column backed by booleanDataSet.
        column0.setHeaderForeground(SystemColor.activeCaption);
        column0.setModel("SCV_TYPE.SCV_TYPE");

        Column column1 = new Column();
        column1.setModel("SCV_TYPE.DESCRIPTION");

        Column column2 = new Column();
        column2.setVisible(0);
        column2.setModel("SCV_TYPE.SCB_TYPE");

        Column column3 = new Column();
        // Choosing a description from scbTypeDataSet writes that row's CODE into SCB_TYPE; the
        // pick lists below differ only in their data set and target column.
        column3.setPickList(new PickListDescriptor(
                scbTypeDataSet,
                new String[]
                {"CODE"}
                ,
                new String[]
                {"DESCRIPTION"}
                ,
                new String[]
                {"SCB_TYPE"}
                ,
                "DESCRIPTION", true));
        column3.setModel("SYS_CODE_DESC.SCB_TYPE_DESC");

        Column column4 = new Column();
        column4.setVisible(0);
        column4.setModel("SCV_TYPE.SCB_TYPE_ALT");

        Column column5 = new Column();
        column5.setHeaderForeground(SystemColor.activeCaption);
        // SCB_TYPE_ALT draws from the shared BOOLEAN codes rather than from a group of its own.
        column5.setPickList(new PickListDescriptor(
                booleanDataSet,
                new String[]
                {"CODE"}
                ,
                new String[]
                {"DESCRIPTION"}
                ,
                new String[]
                {"SCB_TYPE_ALT"}
                ,
                "DESCRIPTION", true));
        column5.setModel("SYS_CODE_DESC.SCB_TYPE_ALT_DESC");

        Column column6 = new Column();
        column6.setVisible(0);
        column6.setModel("SCV_TYPE.SRP_KIND");

        Column column7 = new Column();
        column7.setPickList(new PickListDescriptor(
                srpKindDataSet,
                new String[]
                {"CODE"}
                ,
                new String[]
                {"DESCRIPTION"}
                ,
                new String[]
                {"SRP_KIND"}
                ,
                "DESCRIPTION", true));
        column7.setModel("SYS_CODE_DESC.SRP_KIND_DESC");

        Column column8 = new Column();
        column8.setVisible(0);
        column8.setModel("SCV_TYPE.SRP_KIND_ALT");

        Column column9 = new Column();
        column9.setHeaderForeground(SystemColor.activeCaption);
        column9.setPickList(new PickListDescriptor(
                booleanDataSet,
                new String[]
                {"CODE"}
                ,
                new String[]
                {"DESCRIPTION"}
                ,
                new String[]
                {"SRP_KIND_ALT"}
                ,
                "DESCRIPTION", true));
        column9.setModel("SYS_CODE_DESC.SRP_KIND_ALT_DESC");

        Column column10 = new Column();
        column10.setVisible(0);
        column10.setModel("SCV_TYPE.CF_CODE");

        Column column11 = new Column();
        column11.setPickList(new PickListDescriptor(
                cfCodeDataSet,
                new String[]
                {"CODE"}
                ,
                new String[]
                {"DESCRIPTION"}
                ,
                new String[]
                {"CF_CODE"}
                ,
                "DESCRIPTION", true));
        column11.setModel("SYS_CODE_DESC.CF_CODE_DESC");

        Column column12 = new Column();
        column12.setVisible(0);
        column12.setModel("SCV_TYPE.CF_CODE_ALT");

        Column column13 = new Column();
        column13.setHeaderForeground(SystemColor.activeCaption);
        column13.setPickList(new PickListDescriptor(
                booleanDataSet,
                new String[]
                {"CODE"}
                ,
                new String[]
                {"DESCRIPTION"}
                ,
                new String[]
                {"CF_CODE_ALT"}
                ,
                "DESCRIPTION", true));
        column13.setModel("SYS_CODE_DESC.CF_CODE_ALT_DESC");

        Column column14 = new Column();
        column14.setVisible(0);
        column14.setModel("SCV_TYPE.CUST_REQD");

        Column column15 = new Column();
        column15.setHeaderForeground(SystemColor.activeCaption);
        column15.setPickList(new PickListDescriptor(
                booleanDataSet,
                new String[]
                {"CODE"}
                ,
                new String[]
                {"DESCRIPTION"}
                ,
                new String[]
                {"CUST_REQD"}
                ,
                "DESCRIPTION", true));
        column15.setModel("SYS_CODE_DESC.CUST_REQD_DESC");

        Column column16 = new Column();
        column16.setVisible(0);
        column16.setModel("SCV_TYPE.ACTIVE");

        Column column17 = new Column();
        column17.setHeaderForeground(SystemColor.activeCaption);
        column17.setPickList(new PickListDescriptor(
                booleanDataSet,
                new String[]
                {"CODE"}
                ,
                new String[]
                {"DESCRIPTION"}
                ,
                new String[]
                {"ACTIVE"}
                ,
                "DESCRIPTION", true));
        column17.setModel("SYS_CODE_DESC.ACTIVE_DESC");

        // All eighteen columns, stored and description alike, go into the single dataSet.
        dataSet.setColumns(new Column[]
                           {column0, column1, column2, column3, column4, column5,
                           column6, column7, column8, column9, column10, column11,
                           column12, column13, column14, column15, column16,
                           column17});

        setTitle(DataModel.getDefault().getCaption("SCV_TYPE"));
        // Width is 30 row heights and height 15, so with a 16-pixel row the pane asks for 480 by
        // 240 pixels.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() *
                30, listTable.getRowHeight() * 15));
    }

    /**
     * SCV_TYPE is the only key column, and no unique columns are declared. The returned order,
     * BOOLEAN, SCB_TYPE, SRP_KIND and then CF_CODE, must match the indexes used in prepared.
     */
    protected Object prepareData() throws Exception
    {
        //预准备数据
        entityClass = ScvType.class;
        keyColumns = new String[]
                     {"SCV_TYPE"};
        refreshWhenOpened = true; //每次都从后台服务器取数据显示
        return new RecordSet[]
                {SysCodeHelper.getRecordSet("BOOLEAN"),
                SysCodeHelper.getRecordSet("SCB_TYPE"),
                SysCodeHelper.getRecordSet("SRP_KIND"),
                SysCodeHelper.getRecordSet("CF_CODE")};
    }

    /**
     * Loads each record set into the lookup data set at the same index; reordering the array in
     * prepareData would feed the wrong codes into the pick lists.
     */
    protected void prepared(Object data) throws Exception
    {
        RecordSet[] recordSets = (RecordSet[]) data;
        DataSetHelper.loadFromRecordSet(booleanDataSet, recordSets[0]);
        DataSetHelper.loadFromRecordSet(scbTypeDataSet, recordSets[1]);
        DataSetHelper.loadFromRecordSet(srpKindDataSet, recordSets[2]);
        DataSetHelper.loadFromRecordSet(cfCodeDataSet, recordSets[3]);
    }

    /**
     * One validate call per SCV_TYPE_ permission code, all sharing a single roleSet holder.
     */
    protected void checkPrivileges() throws Exception
    {
        //检查权限
        VariantHolder roleSet = new VariantHolder();
        canView = SysUserPaHelper.validate(
                null, "SCV_TYPE_VIEW", Global.UNKNOWN_ID, roleSet);
        canInsert = SysUserPaHelper.validate(
                null, "SCV_TYPE_ADD", Global.UNKNOWN_ID, roleSet);
        canModify = SysUserPaHelper.validate(
                null, "SCV_TYPE_MODIFY", Global.UNKNOWN_ID, roleSet);
        canDelete = SysUserPaHelper.validate(
                null, "SCV_TYPE_DELETE", Global.UNKNOWN_ID, roleSet);
    }

    /**
     * Values are trimmed before the length test, so blanks such as two spaces fail just like an
     * empty string. Checks stop at the first failure and report listTable, since this frame has no
     * separate editor for each column.
     */
    protected void validateData(ReadWriteRow row, ReadRow oldRow) throws
            Exception
    {
        //校验数据
        if (row.getString("SCV_TYPE").trim().length() == 0)
        {
            throw new ColumnRequiredException(row.getColumn("SCV_TYPE"),
                                              listTable);
        }
        // The stored code columns are checked, not their descriptions; they are filled through the
        // description pick lists.
        if (row.getString("SCB_TYPE_ALT").trim().length() == 0)
        {
            throw new ColumnRequiredException(row.getColumn("SCB_TYPE_ALT"),
                                              listTable);
        }
        if (row.getString("SRP_KIND").trim().length() == 0)
        {
            throw new ColumnRequiredException(row.getColumn("SRP_KIND"),
                                              listTable);
        }
        if (row.getString("SRP_KIND_ALT").trim().length() == 0)
        {
            throw new ColumnRequiredException(row.getColumn("SRP_KIND_ALT"),
                                              listTable);
        }
        if (row.getString("CF_CODE_ALT").trim().length() == 0)
        {
            throw new ColumnRequiredException(row.getColumn("CF_CODE_ALT"),
                                              listTable);
        }
        if (row.getString("CUST_REQD").trim().length() == 0)
        {
            throw new ColumnRequiredException(row.getColumn("CUST_REQD"),
                                              listTable);
        }
        // When several columns are blank, only the first in this order, starting at SCV_TYPE, is
        // reported.
        if (row.getString("ACTIVE").trim().length() == 0)
        {
            throw new ColumnRequiredException(row.getColumn("ACTIVE"),
                                              listTable);
        }
    }
}
