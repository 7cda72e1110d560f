package com.jalratro.crosslink.generalaffairs.article.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.generalaffairs.article.intf.ArticleLendingOrder;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * <p>
 * Title: ArticleLendingOrderFrame
 * </p>
 * <p>
 * Description: 物品借用订单管理
 * </p>
 */
public class ArticleLendingOrderFrame extends MasterDetailFrame {
    // 箱规明细的新增、批量、删除、清空动作
    private BxiNewAction Ĺ = new BxiNewAction();

    private BxiBatchAction ø = new BxiBatchAction();

    private BxiDeleteAction ġ = new BxiDeleteAction();

    private BxiClearAction E = new BxiClearAction();

    // 是否允许负数单据
    private boolean Ħ = false;

    // 可发货库房类型
    private String Ĝ;

    // 可收货库房类型
    private String º;

    // 公式错误时锁定商品录入
    private boolean w;

    // 公式错误时锁定箱规录入
    private boolean ú;

    private JLabel Í;

    private JLabel i;

    private ProductInputPanel Ë;

    private ProductBxiInputPanel í;

    private PssInfoPanel ĳ;

    // 展开显示
    private JCheckBox ļ;

    // 商品录入面板
    private JCheckBox j;

    // 进销存信息面板
    private JCheckBox ĕ;

    // 箱规录入面板
    private JCheckBox A;

    private JLabel Ì;

    private JdbTable Æ;

    private JdbLabel J;

    private JLabel ē;

    private JdbLabel Ú;

    // 单据编号
    private JdbTextField Ĭ;

    private JdbTextField £;

    private JdbTextField Ę;

    private JdbLabel ķ;

    private JLabel B;

    private JdbLabel m;

    private StorageDataSet è;

    private StorageDataSet đ;

    private StorageDataSet l;

    private StorageDataSet È;

    private StorageDataSet q;

    private StorageDataSet d;

    private StorageDataSet Ã;

    private StorageDataSet ĸ;

    // 箱规明细
    private TdDataSet k;

    // 款色明细
    private TdDataSet Á;

    private JdbTextField ė;

    private StorageDataSet ĥ;

    private JdbLabel ª;

    private JLabel å;

    private int Đ = -1;

    // 单价来源
    private String ď = "";

    // 数据权限字段
    private String ĭ = "";

    // 单价可空缺
    private boolean f = false;

    // 固定箱规绑定数量
    private boolean Î = false;

    // 可变箱规绑定数量
    private boolean µ = false;

    // 箱规单位可见
    private boolean Ą = false;

    private boolean Į = true;

    private boolean Ï = true;

    // 箱规显示方式
    private String ß = "";

    // 产品附加列公式
    private String Ê;

    // 商品录入库存限制
    private String Ă;

    // 箱规录入库存限制
    private String ÿ;

    private void O() {

        // The unit scope is built only once, while it is still empty. It holds the owner's company
        // and warehouses, and the same scope is then handed to both input panels.
        if (ĳ.getUnitScope().recordCount() <= 0) {

            BigDecimal unitId = (BigDecimal) Consumer.getDefaultConsumer()
                    .getEnv("OWNER_ID");

            ĳ.clearUnitScope();

            ĳ.addCompany(unitId);
            ĳ.addWarehouses(unitId);
            ĳ.refreshUnitScope();
            Ë.setUnitScope(ĳ.getUnitScope());
            Ë.refreshUnitScope();
            í.setUnitScope(ĳ.getUnitScope());
            í.refreshUnitScope();

        }

        // The delivering warehouse is pushed to the panels only when there is a current row,
        // either saved or being added, and the warehouse is not null. Otherwise the panels keep
        // their previous unit.
        if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
                && !masterDataSet.isNull("DELIV_WAREH_ID")) {

            ĳ.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
            Ë.setUnitId(masterDataSet
                    .getBigDecimal("DELIV_WAREH_ID"));
            í.setUnitId(masterDataSet
                    .getBigDecimal("DELIV_WAREH_ID"));

        }

    }

    private void N() {

        // An event is sent only while the stock info checkbox is ticked.
        if (ĕ.isSelected()) {

            HashMap eventData = new HashMap();

            // In expanded display, the event is keyed by class, colour and edition from the
            // expanded set. Otherwise it is keyed by the single PROD_ID of the current detail row.
            if (ļ.isSelected()) {

                eventData.put("PROD_CLS_ID", Á
                        .getBigDecimal("PROD_CLS_ID"));
                eventData.put("COLOR_ID", Á
                        .getBigDecimal("COLOR_ID"));
                eventData.put("EDITION", Á.getString("EDITION"));

            } else {

                eventData.put("PROD_ID", detailDataSet
                        .getBigDecimal("PROD_ID"));

            }

            ĳ.sendEvent(eventData);

        }

    }

    @Override
    protected void linkDetailDataSets() {

        // The base class registers the ordinary detail set first. The box-spec set is then added
        // to every per-detail map under the same key, so new, batch, delete, clear and the row
        // count label all resolve for it.
        super.linkDetailDataSets();

        detailDataSets.add(k);
        detailNewActions.put(k, Ĺ);
        detailBatchActions.put(k, ø);
        detailDeleteActions.put(k, ġ);
        detailClearActions.put(k, E);
        detailRowCountLabels.put(k, Ì);

    }

    protected Object prepareData() throws Exception {

        entityClass = ArticleLendingOrder.class;

        // The master row is identified by unit and order number. Detail rows are identified by
        // PROD_CODE. Box-spec rows are identified by class, colour, edition and EGN_STR together,
        // so two rows differing only in EGN_STR are distinct.
        keyColumns = new String[] { "UNIT_ID", "ALO_NUM" };
        detailKeyColumns.put(detailDataSet, new String[] { "PROD_CODE" });
        detailKeyColumns.put(k, new String[] {
                "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });

        try {

            // If the parameter is absent or not an integer, the exception is ignored and the
            // filter day count keeps its initial -1.
            Đ = new Integer(SysParameterHelper
                    .getValue("DEFAULT_DAYS_IN_DOC_FILTER"));

        } catch (Exception e) {
        }

        // Both settings are upper-cased here, so later comparisons such as "DEPARTMENT AND
        // WAREHOUSE" match regardless of how the parameter was typed.
        ĭ = SysParameterHelper.getValue(
                "GENERAL_AFFAIRS_DATA_PRIVILEGE_FIELD").toUpperCase();
        ď = SysParameterHelper.getValue(
                "GENERAL_AFFAIRS_PRICE_SOURCE").toUpperCase();

        // The order of this array is a contract with prepared(), which reads it by index. Indexes
        // 0–4 and 8–10 are loaded into lookup data sets, and 5–7 feed the expanded spec keys.
        // Inserting or reordering entries shifts every index that follows.
        Object[] os = new Object[] { SysCodeHelper.getRecordSet("BOOLEAN"),
                SysCodeHelper.getRecordSet("ALO_PROG"),
                BusinessTypeHelper.getByUserDocType(null, "ALO"),
                ColorHelper.getRecordSet(), SpecHelper.getRecordSet(),
                SpecHelper.getSpecValues(), SpecHelper.getSpecCaptions(),
                SpecHelper.getDefaultSpecNumber(),
                SysCodeHelper.getRecordSet("ALD_RSN"),
                SysCodeHelper.getRecordSet("EDITION"), SatHelper.getRecordSet() };

        // 录入库存限制
        Ă = new PatternedCodeTable(SysParameterHelper
                .getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] {
                "ALO" }, null);
        ÿ = new PatternedCodeTable(SysParameterHelper
                .getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(
                new String[] { "ALO" }, null);
        // 负数单据控制
        Ħ = BoolStr
                .getBoolean(new PatternedCodeTable(SysParameterHelper
                        .getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(
                        new String[] { "ALO" }, null));
        // 单价空缺控制
        f = BoolStr.getBoolean(SysParameterHelper
                .getValue("GENERAL_AFFAIRS_PRICE_ABSENTABLE"));

        // 可发货库房类型
        Ĝ = new PatternedCodeTable(SysParameterHelper
                .getValue("DELIVERABLE_WAREHOUSE_TYPES")).get(
                new String[] { "ALO" }, null);

        // Warehouse type lists arrive separated by "|" and are rewritten with ";". For example,
        // "WH|SH" becomes "WH;SH". A null or empty setting falls back to the single type "WH".
        if ((Ĝ != null)
                && (Ĝ.length() > 0)) {

            Ĝ = Ĝ.replaceAll(
                    "\\|", ";");

        } else {

            Ĝ = "WH";

        }

        // 可收货库房类型
        º = new PatternedCodeTable(SysParameterHelper
                .getValue("RECEIVABLE_WAREHOUSE_TYPES")).get(
                new String[] { "ALO" }, null);

        // This uses the same "|" to ";" rewrite and "WH" fallback as the deliverable types above.
        if ((º != null)
                && (º.length() > 0)) {

            º = º.replaceAll(
                    "\\|", ";");

        } else {

            º = "WH";

        }

        // 公式错误时锁定录入
        w = BoolStr
                .getBoolean(new PatternedCodeTable(SysParameterHelper
                        .getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
                        .get(new String[] { "ALO" }, null));
        ú = BoolStr
                .getBoolean(new PatternedCodeTable(SysParameterHelper
                        .getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
                        .get(new String[] { "ALO" }, null));
        // 数量与箱规绑定
        PatternedCodeTable dubut = new PatternedCodeTable(SysParameterHelper
                .getValue("DOC_BXI_UNIT_BINDING"));

        // The same binding table is looked up under "F" and "V" for the two box-spec kinds, each
        // keyed under "ALO".
        Î = BoolStr.getBoolean(dubut.get(
                new String[] { "ALO", "F" }, null));
        µ = BoolStr.getBoolean(dubut.get(new String[] { "ALO",
                "V" }, null));

        Ą = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(
                new String[] { "ALO" }, null));

        Į = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(
                new String[] { "ALO" }, null));

        Ï = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(
                new String[] { "ALO" }, null));

        ß = new PatternedCodeTable(SysParameterHelper
                .getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[] { "ALO" },
                null);

        // A missing display-mode parameter becomes "" so the equalsIgnoreCase checks in prepared()
        // never run on null.
        if (ß == null) {

            ß = "";

        }

        // 编号编辑
        masterComponents.put(Ĭ, BoolStr
                .getBoolean(new PatternedCodeTable(SysParameterHelper
                        .getValue("DOC_NUMBER_EDITABLE")).get(
                        new String[] { "ALO" }, null)));

        Ê = DocProductClassColumnsExtender.getFormula("ALO");

        // The returned array is the preparedData argument that prepared() receives.
        return os;

    }

    protected void prepared(Object preparedData) {

        Object[] ds = (Object[]) preparedData;

        DataSetHelper.loadFromRecordSet(q, (RecordSet) ds[0]);
        DataSetHelper.loadFromRecordSet(È, (RecordSet) ds[1]);
        DataSetHelper
                .loadFromRecordSet(d, (RecordSet) ds[2]);
        DataSetHelper.loadFromRecordSet(l, (RecordSet) ds[3]);
        DataSetHelper.loadFromRecordSet(đ, (RecordSet) ds[4]);
        DataSetHelper.loadFromRecordSet(ĥ, (RecordSet) ds[8]);
        DataSetHelper.loadFromRecordSet(Ã, (RecordSet) ds[9]);
        DataSetHelper.loadFromRecordSet(ĸ, (RecordSet) ds[10]);

        detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        detailTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        Æ.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        Æ.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        Æ.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        Æ.setHeaderGroupColumnName("SPEC_GRP_ID");

        // The key column list is extended with the product-class extra columns before it is used
        // in setKeyColumns. Building the key string first would leave those columns out.
        StringBuffer keyColumns = new StringBuffer(
                "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE");
        // 产品附加列
        DocProductClassColumnsExtender.extend(Ê, detailDataSet,
                keyColumns, null);

        Á.setKeyColumns(new String[] {
                "PROD_CLS_CODE:*=" + keyColumns.toString(),
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
        Á.setValueColumns(new String[] { "QTY=#S", "VAL=S",
                "DELIV_QTY=#S", "DELIV_VAL=S", "RCV_QTY=#S", "RCV_VAL=S" });
        Á.setEnabledValueColumns(new String[] { "QTY", "VAL" });
        Á.setExpandedKeyValues(((ArrayList) ds[5]));
        Á.setExpandedKeyCaptions(((HashMap) ds[6]));
        Á.setExpandedKeyName("SPEC_NUM");
        Á.setDefaultExpandedKeyValue(((Variant) ds[7]));

        è.getColumn("QTY").setReadOnly(!Į);

        // This list adds the box unit code and name to the same base columns, and is likewise
        // extended before use.
        StringBuffer bxikeyColumns = new StringBuffer(
                "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");

        // 产品附加列
        DocProductClassColumnsExtender.extend(Ê, è,
                bxikeyColumns, null);

        if (Ï) {

            è.getColumn("BLK_SPEC_NUM").setVisible(1);
            è.getColumn("BLK_SPEC_NAME").setVisible(1);
            í.setBulkBxiEnabled(true);

        }

        // The SAT name column is shown for display modes "N" and "B", compared ignoring case. This
        // relies on ß having been set to "" when the parameter was missing.
        boolean satNameVisible = (ß.equalsIgnoreCase("N") || ß
                .equalsIgnoreCase("B"));

        if (satNameVisible) {

            è.getColumn("SAT_NAME").setVisible(1);

        }

        // Product detail stays visible when free box specs are enabled or the display mode is
        // anything other than "N". It is hidden only when free box specs are off and the mode is
        // "N", in any case.
        boolean prodDetailVisible = (Į || (!ß
                .equalsIgnoreCase("N")));

        í.setBxiDetailVisible(prodDetailVisible);

        k.setKeyColumns(new String[] {
                "PROD_CLS_CODE:*=" + bxikeyColumns.toString(),
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
                "EDITION:#*=EDITION_DESC", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                "*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM" });
        // The "#" prefix on the value column is added only when product detail is visible. With
        // detail hidden, the column is "QTY=S".
        k.setValueColumns(new String[] { "QTY="
                + (prodDetailVisible ? "#" : "") + "S" });
        k.setEnabledValueColumns(new String[] { "QTY" });
        k.setExpandedKeyValues(((ArrayList) ds[5]));
        k.setExpandedKeyCaptions(((HashMap) ds[6]));
        k.setExpandedKeyName("SPEC_NUM");
        k.setDefaultExpandedKeyValue(((Variant) ds[7]));

        // Any exception while swapping listeners is swallowed. In that case the box quantity and
        // value columns are simply never calculated, and the form still opens.
        try {

            final CalcFieldsListener existingListener = k
                    .getCalcFieldsListener();

            if (existingListener != null) {

                k.removeCalcFieldsListener(existingListener);

            }

            // The listener already on the box-spec detail set is taken out and then called first
            // from inside the new one, so its calculated fields are still filled. Without the
            // chaining, adding a second listener would replace it or run it in an unknown order.
            k
                    .addCalcFieldsListener(new CalcFieldsListener() {

                        public void calcFields(ReadRow readRow, DataRow row,
                                boolean restored) {

                            if (existingListener != null) {

                                existingListener.calcFields(readRow, row,
                                        restored);

                            }

                            // A null box count makes both the quantity and the value null rather
                            // than zero, so totals can tell "not entered" from 0. The same rule
                            // applies to the deliver and receive columns below.
                            if (readRow.isNull("BOX")) {

                                row.setAssignedNull("BOX_QTY");
                                row.setAssignedNull("BOX_VAL");

                            } else {

                                // BOX_QTY is the box count times the row's QTY$SUM. For example, 3
                                // boxes with QTY$SUM 12 give 36. BOX_VAL is then FNL_PRICE times
                                // that BOX_QTY, so 36 at 2.50 gives 90.00. BOX_QTY must be set
                                // before BOX_VAL, because BOX_VAL reads it back from the row.
                                row.setBigDecimal("BOX_QTY", readRow
                                        .getBigDecimal("BOX").multiply(
                                                row.getBigDecimal("QTY$SUM")));
                                row.setBigDecimal("BOX_VAL", readRow
                                        .getBigDecimal("FNL_PRICE").multiply(
                                                row.getBigDecimal("BOX_QTY")));

                            }

                            if (readRow.isNull("DELIV_BOX")) {

                                row.setAssignedNull("DELIV_BOX_QTY");
                                row.setAssignedNull("DELIV_BOX_VAL");

                            } else {

                                // The deliver figures follow the same pattern, using DELIV_BOX in
                                // place of BOX and the same QTY$SUM and FNL_PRICE.
                                row.setBigDecimal("DELIV_BOX_QTY", readRow
                                        .getBigDecimal("DELIV_BOX").multiply(
                                                row.getBigDecimal("QTY$SUM")));
                                row.setBigDecimal("DELIV_BOX_VAL", readRow
                                        .getBigDecimal("FNL_PRICE").multiply(
                                                row.getBigDecimal("DELIV_BOX_QTY")));

                            }

                            if (readRow.isNull("RCV_BOX")) {

                                row.setAssignedNull("RCV_BOX_QTY");
                                row.setAssignedNull("RCV_BOX_VAL");

                            } else {

                                // The receive figures follow the same pattern, using RCV_BOX.
                                row.setBigDecimal("RCV_BOX_QTY", readRow
                                        .getBigDecimal("RCV_BOX").multiply(
                                                row.getBigDecimal("QTY$SUM")));
                                row.setBigDecimal("RCV_BOX_VAL", readRow
                                        .getBigDecimal("FNL_PRICE").multiply(
                                                row.getBigDecimal("RCV_BOX_QTY")));

                            }

                        }

                    });

        } catch (Exception e) {

        }

        Ú.setColumnName("BOX_SUM");
        ķ.setColumnName("BOX_QTY_SUM");
        m.setColumnName("BOX_VAL_SUM");

        è.getColumn("QTY").setReadOnly(false);

        i.setVisible(false);
        Í.setVisible(false);

        boolean stockCostViewControl = BoolStr.getBoolean(SysParameterHelper
                .getValue("DOC_STOCK_COST_VIEW_CONTROL"));
        VariantHolder validationData = new VariantHolder();

        // Cost columns are hidden only when the view control parameter is on and the user fails
        // the DOC_STOCK_COST_VIEW check. When the parameter is off, nothing is hidden.
        if (stockCostViewControl
                && !SysUserPaHelper.validate(null, "DOC_STOCK_COST_VIEW",
                        Global.UNKNOWN_ID, validationData)) {

            detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
            detailDataSet.getColumn("DISC_RATE").setVisible(0);
            detailDataSet.getColumn("FNL_PRICE").setVisible(0);

            detailDataSet.getColumn("VAL").setVisible(0);
            detailDataSet.getColumn("DELIV_VAL").setVisible(0);
            detailDataSet.getColumn("RCV_VAL").setVisible(0);

            ē.setVisible(false);
            J.setVisible(false);

            k.getColumn("UNIT_PRICE").setVisible(0);
            k.getColumn("DISC_RATE").setVisible(0);
            k.getColumn("FNL_PRICE").setVisible(0);

            masterDataSet.getColumn("TTL_VAL").setVisible(0);
            masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
            masterDataSet.getColumn("TTL_RCV_VAL").setVisible(0);

            å.setVisible(false);
            ª.setVisible(false);

            // Unbinding these total fields keeps hidden values from being shown through the text
            // fields.
            Ę.setColumnName(null);
            £.setColumnName(null);
            ė.setColumnName(null);

        }

        // doClick fires the checkbox's listeners as a user click would. It toggles the box, so the
        // result depends on each box starting unticked.
        if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {

            ļ.doClick();

        }

        if (BoolStr.getBoolean(SysParameterHelper
                .getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {

            j.doClick();

        }
        
        if (BoolStr.getBoolean(SysParameterHelper
                .getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {

        	A.doClick();

        }

        // The privilege variable is set only for the department-based settings and is null
        // otherwise. The warehouse variable below follows the same rule.
        dataSetFilterPanel.getVariables().put("PRIV_DEPT", (ĭ
                .equals("DEPARTMENT") || ĭ
                .equals("DEPARTMENT AND WAREHOUSE")) ? "ARTICLE_LENDING_VIEW"
                : null);
        dataSetFilterPanel.getVariables().put("PRIV_DELIV_WAREH",
                (ĭ.equals("WAREHOUSE") || ĭ
                        .equals("DEPARTMENT AND WAREHOUSE")) ? "ARTICLE_LENDING_VIEW"
                        : null);

        Ë.setStockLimit(Ă);
        í.setStockLimit(ÿ);
        Ë.setFreezeAtWrong(w);
        í.setFreezeAtWrong(ú);

        // The box unit columns stay visible only when DOC_BXI_UNIT_VISIBLE is on for "ALO".
        if (!Ą) {

            k.getColumn("BXI_UNIT_CODE").setVisible(0);
            k.getColumn("BXI_UNIT_NAME").setVisible(0);

        }

    }

}
