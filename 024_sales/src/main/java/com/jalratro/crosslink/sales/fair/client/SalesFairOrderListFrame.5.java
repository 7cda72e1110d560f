package com.jalratro.crosslink.sales.fair.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.BrandFrame;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.sales.fair.intf.SalesFairOrderList;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * 展会订货清单窗体
 *
 */
@SuppressWarnings("serial")
public class SalesFairOrderListFrame extends SingleDataSetFrame {

    // 表前工具控件
    private JComboBox docGroupCombo;
    private JComboBox levelCombo;
    private JComboBox tfrNameCombo;
    private JCheckBox sliCheck;
    private JCheckBox ibiCheck;
    private JCheckBox bxiCheck;
    private JButton finishButton;
    private JButton actionButton;
    // 底脚汇总栏
    private JdbLabel quantitySumLabel;
    private JdbLabel valueSumLabel;
    // 数据模型
    private StorageDataSet docTypeData;
    private StorageDataSet closeDataSet;
    private StorageDataSet docDataSet;
    private StorageDataSet brandData;
    private StorageDataSet editionData;
    private StorageDataSet booleanData;
    private StorageDataSet prodCatSet;
    // 列表详情
    private TdDataSet detailDataSet;
    private RecordSet fairRecords;
    private RecordSet codeRecords;
    private RecordSet loadedRecords = null;
    private boolean busy;
    private boolean alternateMode = false;
    // 单据是否允许负数量
    private boolean initialized = false;
    // 缺价处理
    private boolean allowMissingPrice = false;
    // 产品属性字段
    private String docGroupCode;
    private String prodGroupCode;
    private String tfrNum = "";
    private String defaultSalesFairNumber;
    private String unitHierId = "";
    private String docType;
    private String priceType = "";
    // 默认税率
    private BigDecimal defaultTaxRate;
    // 扩展字段名称（表头、筛选项给出的描述名称）容器
    private HashMap<String, String[]> columnAliasMap = new HashMap<String, String[]>();
    // 列名容器
    private ArrayList<Column> changedColumns = new ArrayList<Column>();
    // 订货清单单一编辑控制参数
    private String groupFilter;
    // 单据类型名称
    private String[] docGroupKeys;
    private String[] prodGroupKeys;
    private String[] docGroupNames;
    private String[] prodGroupFields;
    // 缺货品种包含下单
    private boolean absentProductEnabled = false;
    // 撤消的货品、缺货数量下拉框
    private JComboBox absentCombo;
    private JComboBox cancelledCombo;
    // 标签
    private JLabel cancelledLabel;

    /**
	 * 下载订货清单
	 */
    @Override
    protected Object listEntity(Object entity) throws Exception {
        HashMap map1 = new HashMap();
        map1.put("DOC", ((CodeValue) docGroupCombo.getSelectedItem()).code.toString());
        map1.put("PRODUCT", ((CodeValue) levelCombo.getSelectedItem()).code.toString());
        HashMap propExp = new HashMap();
        // When neither box is ticked, the request uses "PUI;". Otherwise it sends "SLI;", ";IBI"
        // or "SLI;IBI", with ';' always present.
        if (!sliCheck.isSelected() && !ibiCheck.isSelected()) {
            docType = "PUI;";
        } else {
            // 一个或多个显示框已被勾选
            docType = (sliCheck.isSelected() ? "SLI" : "") + ';' + (ibiCheck.isSelected() ? "IBI" : "");
        }
        // 收集筛选条件
        propExp.put("DOC_TYPE", docType);
        propExp.put("BXI_ENABLED", BoolStr.getString(bxiCheck.isSelected()));
        // 收集缺货品种包含下单参数
        propExp.put("ABSENT_PRODUCT_INCLUDED", ((CodeValue) absentCombo.getSelectedItem()).code.toString());
        // 收集撤消的货品参数
        propExp.put("CANCELLED_PRODUCT_INCLUDED", ((CodeValue) cancelledCombo.getSelectedItem()).code.toString());
        VariantHolder vh3 = new VariantHolder();
        vh3.value = new TransientRecordSet();
        VariantHolder vh4 = new VariantHolder();
        // 下载清单
        if (!(((SalesFairOrderList) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesFairOrderList.class)).list(tfrNum, propExp, map1, entity, vh3, vh4))) {
            throw new RemoteException((String) vh4.value);
        }
        // The loaded records are kept only in alternate mode. Otherwise loadedRecords keeps its
        // previous value.
        if (alternateMode) {
            loadedRecords = (RecordSet) vh3.value;
        }
        return vh3.value;
    }

    /**
	 * 设置条件选取器与排序项
	 */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems, new String[] { "PROD_CODE", "BRAND_NAME" }, new ConditionValuePickable() {

            @Override
            public boolean pick(ConditionItem conditionItem, VariantHolder<Object> conditionValue) {
                Object value = null;
                if (conditionItem.name.equals("PROD_CODE")) {
                    RecordSet s;
                    if ((s = ProductSelectDialog.select(SalesFairOrderListFrame.this, null, true, false)) != null) {
                        // A multi-selection yields a String array of codes, and a single selection
                        // yields one String.
                        if (s.recordCount() > 1) {
                            value = new String[s.recordCount()];
                            for (int j = 0; j < s.recordCount(); ++j) {
                                ((String[]) value)[j] = s.getRecord(j).getField("PROD_CODE").getString();
                            }
                        } else {
                            value = s.getRecord(0).getField("PROD_CODE").getString();
                        }
                    }
                } else if (conditionItem.name.equals("BRAND_NAME")) {
                    RecordSet s1;
                    // Brand picking follows the same single or array rule, using BRAND_NAME.
                    if ((s1 = new BrandFrame().select(SalesFairOrderListFrame.this, null, true, false)) != null) {
                        if (s1.recordCount() > 1) {
                            value = new String[s1.recordCount()];
                            for (int j = 0; j < s1.recordCount(); ++j) {
                                ((String[]) value)[j] = s1.getRecord(j).getField("BRAND_NAME").getString();
                            }
                        } else {
                            value = s1.getRecord(0).getField("BRAND_NAME").getString();
                        }
                    }
                }
                // When the dialog is cancelled, the existing condition value is left unchanged and
                // false is returned.
                if (value != null) {
                    conditionValue.value = value;
                }
                return (value != null) ? true : false;
            }
        });
        // The sort items are rebuilt from the current data set columns, so this should run after
        // the columns are set.
        sortItems.clear();
        SortItemsHelper.load(sortItems, dataSet, omitSortItems);
        sortListPanel.setItems(sortItems);
    }

    @Override
    protected void prepared(Object data) throws Exception {
        // The indexes read here must match the slots filled in prepareData. Slots 2, 4, 5, 6, 10
        // and 11 are read further down, and slot 12 is not read in this method.
        Object[] prepareDataFeedback = (Object[]) data;
        // 装载颜色编码表
        DataSetHelper.loadFromRecordSet(closeDataSet, (RecordSet) prepareDataFeedback[0]);
        // 装载规格编码表
        DataSetHelper.loadFromRecordSet(docDataSet, (RecordSet) prepareDataFeedback[1]);
        // 装载单据类型编码表
        DataSetHelper.loadFromRecordSet(docTypeData, (RecordSet) prepareDataFeedback[3]);
        // 装载版别编码表
        DataSetHelper.loadFromRecordSet(editionData, (RecordSet) prepareDataFeedback[7]);
        // 装载品牌编码表
        DataSetHelper.loadFromRecordSet(brandData, (RecordSet) prepareDataFeedback[8]);
        // 装载产品分类编码表
        DataSetHelper.loadFromRecordSet(prodCatSet, (RecordSet) prepareDataFeedback[9]);
        // 装载是非编码表
        DataSetHelper.loadFromRecordSet(booleanData, (RecordSet) prepareDataFeedback[10]);
        // 从参数中取出 PROD_CLS 对应的属性字段
        if ((prodGroupCode != null) && (prodGroupCode.length() > 0)) {
            // The parameter is a ';'-separated list of KEY=VALUE pairs, and only the PROD_CLS key
            // is used. If PROD_CLS appears more than once, the last entry wins. Entries without
            // '=' are skipped by the length check.
            for (String s : prodGroupCode.split(";")) {
                String[] field = s.split("=");
                if ((field.length >= 2) && field[0].equalsIgnoreCase("PROD_CLS")) {
                    docGroupCode = field[1];
                }
            }
        }
        // 确有产品属性字段
        if ((docGroupCode != null) && (docGroupCode.length() > 0)) {
            // 系统代码类属性及其代码表名
            for (String p : new String[] { "GENDER", "SUITE_PROP", "MAIN_STYLE", "ASSIS_STYLE", "SUB_STYLE", "UOM", "SEASON", "MKT_GRD", "MKT_SORT", "MKT_TYPE", "SALES_CHNL", "PRC_LVL", "MFR_BRAND_ID", "PROD_STD", "PROD_GRD", "PROD_STYLE", "PROD_LINE", "STORY_LINE", "IS_SAMPLE:BOOLEAN", "SHARED:BOOLEAN", "UID_ADOPTED:BOOLEAN", "STK_GRD", "PCK_TYPE", "IS_PGB:BOOLEAN", "PROD_STATUS" }) {
                // An entry such as "IS_SAMPLE:BOOLEAN" gives column IS_SAMPLE with system code
                // table BOOLEAN. An entry without ':' uses its own name as the code table name.
                String[] pc = p.split(":");
                String column = pc[0];
                String type = (pc.length > 1) ? pc[1] : pc[0];
                columnAliasMap.put(column, new String[] { "SYS_CODE", type, "CODE", "DESCRIPTION" });
            }
            // 新列插入在 PROD_CAT_NAME 之后，没有该列则追加到末尾
            int position = changedColumns.size();
            for (int i = 0; i < changedColumns.size(); ++i) {
                if (changedColumns.get(i).getColumnName().equals("PROD_CAT_NAME")) {
                    position = i + 1;
                    break;
                }
            }
            // 分解属性字段
            for (String p : docGroupCode.split("\\+")) {
                boolean exists = false;
                // This is reset for every field. For non-category fields it stays 0, so the
                // category branch below cannot match them.
                int categoryId = 0;
                for (int i = 0; i < changedColumns.size(); ++i) {
                    if (changedColumns.get(i).getColumnName().equals(p)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    String column = p;
                    String caption = column;
                    Column c = new Column();
                    if (column.startsWith("PROD_CAT_ID@")) {
                        // 格式为 PROD_CAT_ID@级别，可带“{标题}”
                        int ignorePosition = 0;
                        if ((column.contains("{")) && (column.contains("}"))) {
                            ignorePosition = column.indexOf("{");
                        } else {
                            ignorePosition = column.length();
                        }
                        // For "PROD_CAT_ID@2{$CAT$}" this yields 2 and the column name
                        // PROD_CAT_ID_2. A non-numeric level throws NumberFormatException and
                        // aborts prepared.
                        categoryId = Integer.parseInt(column.substring(column.indexOf("@") + 1, ignorePosition));
                        column = "PROD_CAT_ID_" + categoryId;
                        c.setColumnName(column);
                        c.setDataType(16);
                        c.setCaption(column);
                        // 产品分类级别名称列别名
                        columnAliasMap.put(column, new String[] { column, "PROD_CAT_NAME", "PROD_CAT_ID", "PROD_CAT_NAME" });
                    } else {
                        c.setModel("PROD_CLS." + column);
                    }
                    c.setEditable(false);
                    // Incrementing position after each insert keeps the added columns in the order
                    // they are configured, directly after PROD_CAT_NAME.
                    changedColumns.add(position, c);
                    position++;
                    String[] alias = columnAliasMap.get(column);
                    // 附加描述列（用于显示代码表列的详解）
                    if (alias != null) {
                        // Code columns are hidden. A description column is inserted right after
                        // each one to show the DESCRIPTION that matches its CODE.
                        if (alias[0].equals("SYS_CODE")) {
                            c.setVisible(0);
                            Column descColumn = new Column();
                            descColumn.setModel("SYS_CODE_DESC." + column + "_DESC");
                            StorageDataSet wrapDataSet = new StorageDataSet();
                            DataSetHelper.loadFromRecordSet(wrapDataSet, SysCodeHelper.getRecordSet(alias[1]));
                            // The pick list looks up the row whose CODE equals this row's code
                            // column and shows its DESCRIPTION.
                            descColumn.setPickList(new PickListDescriptor(wrapDataSet, new String[] { alias[2] }, new String[] { alias[3] }, new String[] { column }, alias[3], true));
                            descColumn.setEditable(false);
                            changedColumns.add(position, descColumn);
                            position++;
                        } else if (alias[0].equals("PROD_CAT_ID_" + categoryId)) {
                            c.setVisible(0);
                            Column descColumn = new Column();
                            descColumn.setColumnName("PROD_CAT_NAME_" + categoryId);
                            // 取出“{标题}”中的标题，“$键$”按数据模型取标题
                            if (caption.contains("{") && caption.endsWith("}")) {
                                caption = caption.substring(caption.indexOf("{") + 1, caption.length() - 1);
                            }
                            // A caption wrapped in '$' is treated as a data model key. "$CAT$" is
                            // replaced by the caption for "CAT". Without braces the caption is the
                            // full field text.
                            if (caption.startsWith("$") && caption.endsWith("$")) {
                                caption = DataModel.getDefault().getCaption(caption.substring(1, caption.length() - 1));
                            }
                            descColumn.setCaption(caption);
                            descColumn.setDataType(16);
                            // This description column draws from prodCatSet, which is loaded above
                            // from slot 9, so it must be filled before this point.
                            descColumn.setPickList(new PickListDescriptor(prodCatSet, new String[] { alias[2] }, new String[] { alias[3] }, new String[] { column }, alias[3], true));
                            descColumn.setEditable(false);
                            changedColumns.add(position, descColumn);
                            position++;
                        }
                    }
                }
            }
        }
        // 以下，将定论的记录结构公之于数据集
        dataSet.close();
        dataSet.setColumns(changedColumns.toArray(new Column[0]));
        dataSet.open();
        // 数值型信息的总计控件初始化
        quantitySumLabel.setDataSet(dataSet);
        quantitySumLabel.setColumnName("QTY_SUM");
        valueSumLabel.setDataSet(dataSet);
        valueSumLabel.setColumnName("VAL_SUM");
        // 填装清单筛选 - 单据类型名称
        Vector docGroupVector = new Vector();
        // Each filter combo starts with a blank entry. Because of this, the index of a code record
        // in the combo is its record index plus one.
        docGroupVector.add(new CodeValue("", ""));
        docGroupVector.add(new CodeValue("DOC", DataModel.getDefault().getCaption("DOC")));
        docGroupVector.add(new CodeValue("COMPANY", DataModel.getDefault().getCaption("COMPANY")));
        docGroupVector.add(new CodeValue("RCV_WAREH", DataModel.getDefault().getCaption("RCV_WAREH")));
        docGroupCombo.setModel(new DefaultComboBoxModel(docGroupVector));
        docGroupKeys = new String[] { "COMPANY", "RCV_WAREH", "DOC" };
        docGroupNames = new String[] { "COMPANY_NAME", "RCV_WAREH_NAME", "DOC_NUM" };
        // 填装清单筛选 - 清单层级名称
        codeRecords = (RecordSet) prepareDataFeedback[2];
        Vector levelVector = new Vector();
        levelVector.add(new CodeValue("", ""));
        // This stays 0, which is the blank entry, when no PRODUCT code exists.
        int productIndex = 0;
        for (int i = 0; i < codeRecords.recordCount(); ++i) {
            if (codeRecords.getRecord(i).getField("CODE").getString().equals("PRODUCT")) {
                productIndex = i + 1;
            }
            levelVector.add(new CodeValue(codeRecords.getRecord(i).getField("CODE").getString(), codeRecords.getRecord(i).getField("DESCRIPTION").getString()));
        }
        levelCombo.setModel(new DefaultComboBoxModel(levelVector));
        prodGroupKeys = new String[] { "BRAND", "PROD_CAT", "PROD_CLS", "PRODUCT" };
        prodGroupFields = new String[] { "BRAND_NAME", "PROD_NAME", "PROD_CLS_CODE", "PROD_CODE" };
        // 填装清单筛选 - 缺货品种包含下单（是非值）
        Vector absentVector = new Vector();
        absentVector.add(new CodeValue("", ""));
        // This is the index of "F" in the combo, or 0 if there is none. The absent-product combo
        // defaults to it.
        int brandIndex = 0;
        for (int i = 0; i < ((RecordSet) prepareDataFeedback[10]).recordCount(); ++i) {
            if (((RecordSet) prepareDataFeedback[10]).getRecord(i).getField("CODE").getString().equals("F")) {
                brandIndex = i + 1;
            }
            absentVector.add(new CodeValue(((RecordSet) prepareDataFeedback[10]).getRecord(i).getField("CODE").getString(), ((RecordSet) prepareDataFeedback[10]).getRecord(i).getField("DESCRIPTION").getString()));
        }
        absentCombo.setModel(new DefaultComboBoxModel(absentVector));
        // 填装清单筛选 - 撤消的货品（是非值）
        Vector cancelledVector = new Vector();
        cancelledVector.add(new CodeValue("", ""));
        // The cancelled combo uses the same BOOLEAN table and the same default of "F".
        int cancelledIndex = 0;
        for (int i = 0; i < ((RecordSet) prepareDataFeedback[10]).recordCount(); ++i) {
            if (((RecordSet) prepareDataFeedback[10]).getRecord(i).getField("CODE").getString().equals("F")) {
                cancelledIndex = i + 1;
            }
            cancelledVector.add(new CodeValue(((RecordSet) prepareDataFeedback[10]).getRecord(i).getField("CODE").getString(), ((RecordSet) prepareDataFeedback[10]).getRecord(i).getField("DESCRIPTION").getString()));
        }
        cancelledCombo.setModel(new DefaultComboBoxModel(cancelledVector));
        // 填装展会名称
        fairRecords = (RecordSet) prepareDataFeedback[11];
        Vector tfrNameVector = new Vector();
        HashMap unitHierIdMap = new HashMap();
        // The fair combo has no blank entry, so i is used directly. If the default number is not
        // found, the first fair is selected.
        int defaultTfrIndex = 0;
        for (int i = 0; i < fairRecords.recordCount(); ++i) {
            if ((defaultSalesFairNumber != null) && (defaultSalesFairNumber.length() > 0) && defaultSalesFairNumber.equals(fairRecords.getRecord(i).getField("TFR_NUM").getString())) {
                defaultTfrIndex = i;
            }
            tfrNameVector.add(new CodeValue(fairRecords.getRecord(i).getField("TFR_NUM").getString(), fairRecords.getRecord(i).getField("TFR_NAME").getString()));
            // This maps each fair number to its hierarchy id so that unitHierId can follow the
            // selected fair.
            unitHierIdMap.put(fairRecords.getRecord(i).getField("TFR_NUM").getString(), fairRecords.getRecord(i).getField("UNIT_HIER_ID").getString());
        }
        tfrNameCombo.setModel(new DefaultComboBoxModel(tfrNameVector));
        // 表头分组与规格展开设置
        listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        listTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        detailDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S", "TAX=S", "MKV=S" });
        detailDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL", "TAX", "MKV" });
        detailDataSet.setExpandedKeyValues((ArrayList) prepareDataFeedback[4]);
        detailDataSet.setExpandedKeyCaptions((HashMap) prepareDataFeedback[5]);
        detailDataSet.setExpandedKeyName("SPEC_NUM");
        detailDataSet.setDefaultExpandedKeyValue((Variant) prepareDataFeedback[6]);
        // With no fairs, tfrNum and unitHierId keep their initial empty values, and the default
        // TFR_NUM condition below uses "".
        if (fairRecords.recordCount() != 0) {
            // 展会默认选择
            tfrNameCombo.setSelectedIndex(defaultTfrIndex);
            // 展会编号
            tfrNum = ((CodeValue) tfrNameCombo.getSelectedItem()).code.toString();
            // 展会层级版本编号
            unitHierId = (String) unitHierIdMap.get(tfrNum);
        }
        // 单据默认选择
        docGroupCombo.setSelectedIndex(1);
        // 缺货品种默认选择
        absentCombo.setSelectedIndex(brandIndex);
        // 撤消的货品默认选择
        cancelledCombo.setSelectedIndex(cancelledIndex);
        // 清单层级默认选择
        levelCombo.setSelectedIndex(productIndex);
        // 缺货品种包含下单下拉框状态按参数配置决定
        absentCombo.setEnabled(absentProductEnabled);
        // The view is refreshed only after every combo and tfrNum have been set, since listEntity
        // reads them.
        refreshView();
        loadClosedState();
        // 生成缺省的筛选条件
        ConditionTree defaultCondition = new ConditionTree();
        defaultCondition.setRoot(new ConditionJointNode("AND"));
        ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS", 22, "=");
        progressNode.setString("PG");
        defaultCondition.addChildLast(defaultCondition.getRoot(), progressNode);
        // This must come after tfrNum is taken from the default fair selection.
        ConditionLeafNode filterNode = new ConditionLeafNode("TFR_NUM", 22, "=");
        filterNode.setString(tfrNum);
        defaultCondition.addChildLast(defaultCondition.getRoot(), filterNode);
        ConditionLeafNode cancelledNode = new ConditionLeafNode("CANCELLED", 22, "=");
        cancelledNode.setString("F");
        defaultCondition.addChildLast(defaultCondition.getRoot(), cancelledNode);
        ConditionLeafNode suspendNode = new ConditionLeafNode("SUSPENDED", 22, "=");
        suspendNode.setString("F");
        defaultCondition.addChildLast(defaultCondition.getRoot(), suspendNode);
        dataSetFilterPanel.getVariables().put("DOC_TYPE", "SLI");
        dataSetFilterPanel.getVariables().put("BOUND", defaultCondition);
        dataSetFilterPanel.getVariables().put("PRIV_SALES_FAIR_ORDER_LIST", "SALES_FAIR_ORDER_LIST");
        dataSetFilterPanel.setSchema("NORMAL");
    }

    /**
	 * 装载编码
	 */
    @Override
    protected Object prepareData() throws Exception {
        entityClass = SalesFairOrderList.class;
        // Thirteen slots are used. The order is fixed and must stay in step with prepared.
        Object[] ret = new Object[13];
        // 装载颜色编码表
        ret[0] = ColorHelper.getRecordSet();
        // 装载规格编码表
        ret[1] = SpecHelper.getRecordSet();
        // 装载清单筛选 - 清单层级名称
        ret[2] = SysCodeHelper.getRecordSet("PROD_GRP_BY");
        // 装载单据类型编码表
        ret[3] = SysCodeHelper.getRecordSet("DOC_TYPE");
        // 装载规格展开信息
        ret[4] = SpecHelper.getSpecValues();
        ret[5] = SpecHelper.getSpecCaptions();
        ret[6] = SpecHelper.getDefaultSpecNumber();
        // 装载版别编码表
        ret[7] = SysCodeHelper.getRecordSet("EDITION");
        // 装载品牌编码表
        ret[8] = BrandHelper.getRecordSet();
        // 装载产品分类编码表
        ret[9] = ProductCategoryHelper.getRecordSet();
        // 装载是非编码表
        ret[10] = SysCodeHelper.getRecordSet("BOOLEAN");
        // 装载季节编码表
        ret[12] = SysCodeHelper.getRecordSet("SEASON");
        // 装载展会记录
        SalesFair sales = (SalesFair) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesFair.class);
        VariantHolder vh = new VariantHolder();
        vh.value = new TransientRecordSet();
        VariantHolder exp = new VariantHolder();
        // 配置条件
        ConditionTree conditions = new ConditionTree();
        conditions.setRoot(new ConditionJointNode("AND"));
        ConditionLeafNode checkedNode = new ConditionLeafNode("CHECKED", 22, "=");
        checkedNode.setString("T");
        conditions.addChildLast(conditions.getRoot(), checkedNode);
        ConditionLeafNode closedNode = new ConditionLeafNode("CLOSED", 22, "=");
        closedNode.setString("F");
        conditions.addChildLast(conditions.getRoot(), closedNode);
        HashMap param = new HashMap();
        param.put("filter", conditions);
        // 列表获取
        if (!sales.list(param, vh, exp)) {
            throw new Exception((String) exp.value);
        }
        ret[11] = (RecordSet) vh.value;
        // 取得默认税率
        try {
            // A missing or unparsable tax rate falls back to zero instead of failing.
            defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
        } catch (Exception x) {
            defaultTaxRate = BigDecimal.ZERO;
        }
        // This parameter is parsed in prepared for its PROD_CLS entry.
        prodGroupCode = SysParameterHelper.getValue("TRADE_FAIR_ORDER_PROPERTY_FIELDS");
        defaultSalesFairNumber = SysParameterHelper.getValue("DEFAULT_SALES_FAIR_NUMBER");
        allowMissingPrice = BoolStr.getBoolean(SysParameterHelper.getValue("SALES_PRICE_ABSENTABLE"));
        // This assumes the parameter is present. The value is upper-cased so later comparisons
        // ignore case.
        priceType = SysParameterHelper.getValue("PSI_PRICE_SOURCE").toUpperCase();
        // 销售单是否允许负数量
        initialized = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] { "SLI" }, null));
        // 订货清单单一编辑控制参数
        groupFilter = SysParameterHelper.getValue("TRADE_FAIR_ORDER_LIST_MONO_EDIT_CONTROL");
        return ret;
    }
}
