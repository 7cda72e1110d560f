/*
 * Edits the attribute definitions used for information import, one row per ATTR_TYPE with its
 * name, data type, length, decimals, width, case rule, required flag, default source and formulas.
 * Four coded fields are shown through description pick lists. Each list is backed by its own
 * StorageDataSet, filled from a SysCodeHelper code group. prepareData packs the four groups into
 * an array in a fixed index order, and prepared unpacks them by the same indexes. validateData
 * then requires eight fields before a row is saved.
 */
package com.jalratro.crosslink.customer.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.customer.config.intf.CustomerIifDefinition;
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

/**
 * <p>Title: 信息导入组件配置</p>
 */
public class CustomerIifDefinitionFrame
extends SingleDataSetFrame {
    /**
     * Each of these four datasets holds one code group, with CODE and DESCRIPTION columns. They
     * stay empty until prepared fills them.
     */
    private StorageDataSet valReqdCodes;
    private StorageDataSet dataTypeCodes;
    private StorageDataSet attrDfltSrcCodes;
    private StorageDataSet charCaseCodes;

    public CustomerIifDefinitionFrame() {
        // 初始化定义数据
        try {
            initColumns();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        advancedFilterModeEnabled = false;

        pack();
    }

    /**
     * <p>Description: 列数据集运行时定义</p>
     * @throws Exception
     */
    private void initColumns() throws Exception {
        // Created before the columns so each pick list can refer to its dataset.
        valReqdCodes = new StorageDataSet();
        dataTypeCodes = new StorageDataSet();
        attrDfltSrcCodes = new StorageDataSet();
        charCaseCodes = new StorageDataSet();

        Column col;
        col = new Column();
        col.setHeaderForeground(SystemColor.activeCaption);
        col.setModel("CUST_IIF_DEF.ATTR_TYPE");
        Column custAttrType = col;

        col = new Column();
        col.setModel("CUST_IIF_DEF.LINE_NUM");
        Column lnNum = col;

        col = new Column();
        col.setHeaderForeground(SystemColor.activeCaption);
        col.setModel("CUST_IIF_DEF.ATTR_NAME");
        Column lnName = col;

        col = new Column();
        col.setModel("CUST_IIF_DEF.DATA_TYPE");
        // Hidden code column; the description column that follows carries the pick list that
        // writes into it.
        col.setVisible(0);
        Column lnDataType = col;

        col = new Column();
        col.setHeaderForeground(SystemColor.activeCaption);
        col.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
        // Matches CODE, shows DESCRIPTION, and copies the chosen CODE into DATA_TYPE; true limits
        // entries to listed codes.
        col.setPickList(new PickListDescriptor(dataTypeCodes,
                                               new String[] {"CODE"},
                                               new String[] {"DESCRIPTION"},
                                               new String[] {"DATA_TYPE"},
                                               "DESCRIPTION", true));
        Column dataTypeDesc = col;

        col = new Column();
        col.setHeaderForeground(SystemColor.activeCaption);
        col.setModel("CUST_IIF_DEF.DATA_LEN");
        Column lnDataLen = col;

        col = new Column();
        col.setHeaderForeground(SystemColor.activeCaption);
        col.setModel("CUST_IIF_DEF.DATA_DEC");
        Column lnDataDec = col;

        col = new Column();
        col.setHeaderForeground(SystemColor.activeCaption);
        col.setModel("CUST_IIF_DEF.WIDTH");
        Column lnWidth = col;

        col = new Column();
        col.setModel("CUST_IIF_DEF.CHAR_CASE");
        col.setVisible(0);
        Column lnCharCase = col;

        col = new Column();
        col.setHeaderForeground(SystemColor.activeCaption);
        col.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
        // Case rule chosen from the CHAR_CASE code group and written into CHAR_CASE.
        col.setPickList(new PickListDescriptor(charCaseCodes,
                                               new String[] {"CODE"},
                                               new String[] {"DESCRIPTION"},
                                               new String[] {"CHAR_CASE"},
                                               "DESCRIPTION", true));
        Column lnCharCaseDesc = col;

        col = new Column();
        col.setModel("CUST_IIF_DEF.VAL_REQD");
        col.setVisible(0);
        Column lnValReqd = col;

        col = new Column();
        col.setModel("SYS_CODE_DESC.VAL_REQD_DESC");
        col.setHeaderForeground(SystemColor.activeCaption);
        // The required flag uses the BOOLEAN code group, loaded into valReqdCodes.
        col.setPickList(new PickListDescriptor(valReqdCodes,
                                               new String[] {"CODE"},
                                               new String[] {"DESCRIPTION"},
                                               new String[] {"VAL_REQD"},
                                               "DESCRIPTION", true));
        Column lnValReqdDesc = col;

        col = new Column();
        col.setModel("CUST_IIF_DEF.ATTR_DFLT_SRC");
        col.setVisible(0);
        Column lnAttrDfltSrc = col;

        col = new Column();
        col.setModel("SYS_CODE_DESC.ATTR_DFLT_SRC_DESC");
        col.setPickList(new PickListDescriptor(attrDfltSrcCodes,
                                               new String[] {"CODE"},
                                               new String[] {"DESCRIPTION"},
                                               new String[] {"ATTR_DFLT_SRC"},
                                               "DESCRIPTION", true));
        // Both the default-source code and its description are hidden, like DFLT_FML; EDT_FML
        // stays visible.
        col.setVisible(0);
        Column lnAttrDfltSrcDesc = col;

        col = new Column();
        col.setModel("CUST_IIF_DEF.DFLT_FML");
        col.setVisible(0);
        Column lnDfltFml = col;

        col = new Column();
        col.setModel("CUST_IIF_DEF.EDT_FML");
        Column lnEdtFml = col;

        // Each coded column is listed just before its description column.
        dataSet.setColumns(new Column[] {
            custAttrType, lnNum, lnName, lnDataType, dataTypeDesc,
            lnDataLen, lnDataDec, lnWidth, lnCharCase, lnCharCaseDesc,
            lnValReqd, lnValReqdDesc, lnAttrDfltSrc, lnAttrDfltSrcDesc,
            lnDfltFml, lnEdtFml});

        // 开启数据集
        super.dataSet.open();

        // 设置标题
        this.setTitle(DataModel.getDefault().getCaption("CUST_IIF_DEF"));
        // 35 by 18 row heights, larger than the grade frames to fit the wider column set.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35,
                                                     listTable.getRowHeight() * 18));
    }

    /**
     * <p>Description: 加载用户数据集在客户端前的准备工作, 默认取得当前权限下的所有的数据集
     * @return Object
     * @throws Exception
     */
    protected Object prepareData() throws Exception {
        super.entityClass = CustomerIifDefinition.class;
        // Only ATTR_TYPE identifies a row.
        super.keyColumns = new String[] {"ATTR_TYPE"};

        // RecordSet[] data 用来存放下拉列表数据
        RecordSet[] data = new RecordSet[4];
        // 是否必填
        RecordSet rs = SysCodeHelper.getRecordSet("BOOLEAN");
        // Index 0 is the BOOLEAN group for the required flag; prepared loads it into valReqdCodes.
        data[0] = rs;
        // 数据类型
        rs = SysCodeHelper.getRecordSet("DATA_TYPE");
        // Index 1 is DATA_TYPE, loaded into dataTypeCodes.
        data[1] = rs;
        // 属性默认值来源
        rs = SysCodeHelper.getRecordSet("ATTR_DFLT_SRC");
        // Index 2 is ATTR_DFLT_SRC, loaded into attrDfltSrcCodes.
        data[2] = rs;
        // 大小写转换
        rs = SysCodeHelper.getRecordSet("CHAR_CASE");
        // Index 3 is CHAR_CASE, loaded into charCaseCodes.
        data[3] = rs;
        super.refreshWhenOpened = true;
        return data;
    }

    /**
     * <p>Description: 加载用户数据集在客户端后的处理工作
     * @param data Object : 数据
     */
    protected void prepared(Object data) throws Exception {
        // The indexes must match the order used in prepareData, or a pick list would show the
        // wrong code group.
        RecordSet[] rs = (RecordSet[])data;
        // 是否必填
        DataSetHelper.loadFromRecordSet(valReqdCodes, rs[0]);
        // 数据类型
        DataSetHelper.loadFromRecordSet(dataTypeCodes, rs[1]);
        // 属性默认值来源
        DataSetHelper.loadFromRecordSet(attrDfltSrcCodes, rs[2]);
        // 大小写转换
        DataSetHelper.loadFromRecordSet(charCaseCodes, rs[3]);
    }

    /**
     * <p>Description: 设置用户对此数据集的操作权限
     * @throws Exception
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder code = new VariantHolder();
        // Each permission flag is validated against its own CUSTOMER_IIF_DEF_* code.
        super.canView = SysUserPaHelper.validate(null,
                                                 "CUSTOMER_IIF_DEF_VIEW", Global.UNKNOWN_ID,
                                                 code);
        super.canInsert = SysUserPaHelper.validate(null,
                                                   "CUSTOMER_IIF_DEF_ADD", Global.UNKNOWN_ID,
                                                   code);
        super.canModify = SysUserPaHelper.validate(null,
                                                   "CUSTOMER_IIF_DEF_MODIFY", Global.UNKNOWN_ID,
                                                   code);
        super.canDelete = SysUserPaHelper.validate(null,
                                                   "CUSTOMER_IIF_DEF_DELETE", Global.UNKNOWN_ID,
                                                   code);
    }

    /**
     * <p>Description: 保存时检验数据</p>
     * @param row ReadWriteRow
     * @param backupRow ReadRow
     * @throws Exception
     */
    protected void validateData(ReadWriteRow row, ReadRow backupRow) throws Exception {
        //属性类型为必填
        if ((row.getString("ATTR_TYPE")).trim().length() == 0) {
            // Text fields are trimmed first, so a value of "  " counts as empty. Each error names
            // the code column itself.
            throw new ColumnRequiredException(row.getColumn("ATTR_TYPE"), super.listTable);
        }

        //属性名称为必填
        if ((row.getString("ATTR_NAME")).trim().length() == 0) {
            throw new ColumnRequiredException(row.getColumn("ATTR_NAME"), super.listTable);
        }

        //数据类型为必填
        if ((row.getString("DATA_TYPE")).trim().length() == 0) {
            throw new ColumnRequiredException(row.getColumn("DATA_TYPE"), super.listTable);
        }

        //数据长度为必填
        if (row.isNull("DATA_LEN")) {
            // Numeric fields are tested with isNull, so 0 is accepted for length, decimals and
            // width.
            throw new ColumnRequiredException(row.getColumn("DATA_LEN"), super.listTable);
        }

        //小数位为必填
        if (row.isNull("DATA_DEC")) {
            throw new ColumnRequiredException(row.getColumn("DATA_DEC"), super.listTable);
        }

        //宽度为必填
        if (row.isNull("WIDTH")) {
            throw new ColumnRequiredException(row.getColumn("WIDTH"), super.listTable);
        }

        //大小写转换为必填
        if ((row.getString("CHAR_CASE")).trim().length() == 0) {
            // Checked on the hidden code column, which the CHAR_CASE_DESC pick list fills.
            throw new ColumnRequiredException(row.getColumn("CHAR_CASE"), super.listTable);
        }

        //必填字段为必填
        if ((row.getString("VAL_REQD")).trim().length() == 0) {
            // LINE_NUM, ATTR_DFLT_SRC and both formulas are not required.
            throw new ColumnRequiredException(row.getColumn("VAL_REQD"), super.listTable);
        }
        return;
    }
}
