package com.jalratro.crosslink.logistics.delivering.waiter;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import java.util.ResourceBundle;
import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.finance.costing.homeintf.StockCostingHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.InvoiceQuotaHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.InvoiceVerificationQuotaHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.CommissionWarehouseHome;
import com.jalratro.crosslink.finance.document.homeintf.CommissionedWarehouseHome;
import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxNoteHome;
import com.jalratro.crosslink.logistics.box.homeintf.ScanTableQueueHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.CheckingReportHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.DocDeliverable;
import com.jalratro.crosslink.logistics.delivering.homeintf.DocDeliverableEx;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.PickingNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.ScatteredOrderDeliverHome;
import com.jalratro.crosslink.logistics.document.homeintf.CollectionAreaHome;
import com.jalratro.crosslink.logistics.monitor.homeintf.DdfEventHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.SpecialReceiptOrderHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.partner.document.homeintf.PsAgreementHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.homeintf.ColorHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.product.document.homeintf.ProductBxiHome;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.product.document.homeintf.ProductHome;
import com.jalratro.crosslink.product.uid.homeintf.ProductUIDStockHome;
import com.jalratro.crosslink.sales.document.homeintf.VendeeHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentCalculator;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Server-side waiter for goods delivery notes. Each note is a GDN row that shares its key with an
 * STB row (GDN_NUM equals STB_NUM). Every public method takes key as Object[] {unit id, note
 * number}. Each one reports failure by returning false with the text in message, after flagging
 * the transaction for rollback.
 */
public class GoodsDeliveryNoteWaiter implements GoodsDeliveryNoteHome {
    /**
     * Messages are loaded from the "Res" bundle in this class's package when the class is first
     * loaded; if the bundle is absent, loading the class fails.
     */
    private static final ResourceBundle bundle =
            ResourceBundle.getBundle(
                    GoodsDeliveryNoteWaiter.class.getPackage().getName()
                    + ".Res");

    // 对象方法
    public boolean deliver(Object keys, VariantHolder<Object> resultHolder,
        VariantHolder<String> messageHolder) {
        // The task cache is shared through the environment. Only the outermost call finds it
        // missing, creates it and so owns it. Nested deliveries, such as the child notes delivered
        // further down, see the existing entry and leave taskCache null. Only the owner drains the
        // queued tasks and deregisters the key in the finally block.
        String key = "STOCK_TASK_DAM";
        ArrayList<Object[]> existingCache = (ArrayList<Object[]>)WaiterFactory.getEnv(key);
        ArrayList<Object[]> taskCache = null;
        if(existingCache == null){
            taskCache = new ArrayList<Object[]>();
            WaiterFactory.registerEnv(key, taskCache);
        }
        
        // Keys must be an Object[] holding the unit id (BigDecimal) first and the note number
        // (String) second.
        try {
            BigDecimal unitId = (BigDecimal)((Object[])keys)[0];
            String gdnNum = (String)((Object[])keys)[1];
            
            NamedStatement statement = new NamedStatement(TxUnit
                    .getConnection());
            
            //给单据加锁
            statement.prepare("UPDATE GDN SET PROGRESS = PROGRESS" + " WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("GDN_NUM", gdnNum);
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_DELIVER"),
                        DataModel.getDefault().getCaption("GDN"), gdnNum));
            }
            
            //给配送单加锁
            statement.prepare("UPDATE STB SET EFFECTIVE = EFFECTIVE"
                    + " WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("STB_NUM", gdnNum);
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_DELIVER"),
                        DataModel.getDefault().getCaption("GDN"), gdnNum));
            }
            
            WedgeManager.run(GoodsDeliveryNoteWaiter.class.getName()+".beforeDeliver", keys);
            
            //系统参数
            SysParameterHome sysParameter = WaiterFactory
            .getWaiter(SysParameterHome.class);
            
            //系统日期
            Date sysDate = WaiterFactory
                    .getWaiter(SysInformationHome.class).now();
            
            //操作对象
            RecordSet suppDocData = new RecordSet();
            Object subDocData = null;
            
            //检索关联单据
            statement
                    .prepare("SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM "
                            + "STB_DOC"
                            + " WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("STB_NUM", gdnNum);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                    suppDocData);

            // The next() result is not checked because the STB row was just locked and so exists.
            statement
                    .prepare("SELECT IS_REV, SRC_DOC_TYPE FROM "
                            + "STB"
                            + " WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("STB_NUM", gdnNum);
            ResultSet rs = statement.executeQuery();
            rs.next();
            
            boolean isRev = BoolStr.getBoolean(rs.getString("IS_REV"));
            String srcDocType = rs.getString("SRC_DOC_TYPE");
            rs.close();
            
            //客户订单
            if (!isRev && suppDocData.recordCount() > 0 && srcDocType != null && srcDocType.equals("CDO")) {
                // 检查实发数与应发数是否不一致
                statement
                        .prepare("SELECT COUNT(*) AS CNT FROM "
                                + "STB_DTL"
                                + " A WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " + "AND A.EXPD_QTY <> A.QTY");
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setString("STB_NUM", gdnNum);
                rs = statement.executeQuery();
                // An empty result and a zero count both mean every detail line already matches its
                // expected quantity.
                boolean hasDifferent = rs.next() && rs.getInt("CNT") > 0;
                rs.close();
                
                // 重刷STB_DTL数据
                if (hasDifferent) {
                    refreshStbDetail(unitId, gdnNum);
                }

                // 拆分零散订单
                if (!WaiterFactory.getWaiter(ScatteredOrderDeliverHome.class)
                        .split(keys, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }
            
            // When the logical warehouse is null or UNKNOWN_ID, the fiscal unit and cost group
            // come from the physical warehouse C. Otherwise they come from the logical warehouse
            // E.
            statement
                    .prepare(
                    "SELECT A.WAREH_ID, A.LGC_WAREH_ID, $IIF$(A.LGC_WAREH_ID IS NULL OR A.LGC_WAREH_ID = "
                            + Global.UNKNOWN_ID + ", C.FSCL_UNIT_ID, E.FSCL_UNIT_ID) AS FSCL_UNIT_ID, "
                            + "$IIF$(A.LGC_WAREH_ID IS NULL OR A.LGC_WAREH_ID = "
                            + Global.UNKNOWN_ID + ", C.COST_GRP_ID, E.COST_GRP_ID) AS COST_GRP_ID, "
                            + "A.LOC_ID, A.LOC_ADOPTED AS STB_LOC_ADOPTED, C.LOC_ADOPTED, C.STK_ADOPTED, C.UID_ADOPTED, "
                            + "A.FSCL_DATE, A.FSCL_DATE_APTD, A.DR_TYPE, A.INST_STL, A.LDG_STB_NUM, "
                            + "A.BRDG_MODE, B.DELIV_MODE, B.RCV_UNIT_ID, B.RCV_WAREH_ID, "
                            + "D.OWNER_ID AS RCV_WAREH_OWNER_ID, A.TRAN_UNIT_ID, A.TTL_VAL, "
                            + "A.TTL_RWD, A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, A.CNTR_NUM, "
                            + "A.BXI_ENABLED, A.BOX_REQD, B.PICK_REQD, B.RCK_REQD, A.BOX_SCHD, B.PROGRESS, A.IS_REV, "
                            + "A.REMARKS FROM "
                            + "((("
                            + "STB"
                            + " A INNER JOIN "
                            + "GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)) "
                            + "LEFT OUTER JOIN "
                            + "WAREH"
                            + " C ON (A.WAREH_ID = C.WAREH_ID)) "
                            + "LEFT OUTER JOIN "
                            + "WAREH "
                            + "D ON (B.RCV_WAREH_ID = D.WAREH_ID)) "
                            + "LEFT OUTER JOIN "
                            + "WAREH"
                            + " E ON (A.LGC_WAREH_ID = E.WAREH_ID) "
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("STB_NUM", gdnNum);
            rs = statement.executeQuery();

            rs.next();
            BigDecimal physWarehId = rs.getBigDecimal("WAREH_ID");
            
            BigDecimal fsclUnitId = rs.getBigDecimal("FSCL_UNIT_ID");
            BigDecimal costGrpId = rs.getBigDecimal("COST_GRP_ID");
            boolean stkAdopted = BoolStr.getBoolean(rs.getString("STK_ADOPTED"));
            
            boolean fsclDateAptd = BoolStr.getBoolean(rs
                    .getString("FSCL_DATE_APTD"));
            boolean locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
            boolean stbLocAdopted = BoolStr.getBoolean(rs
                    .getString("STB_LOC_ADOPTED"));
            BigDecimal delivLocId = rs.getBigDecimal("LOC_ID");
            boolean uigAdopted = BoolStr.getBoolean(rs.getString("UID_ADOPTED"));
            // With no explicit fiscal date, the fiscal date is the date part of the current system
            // time.
            Date fsclDate = fsclDateAptd ? rs.getDate("FSCL_DATE") : DateUtilities
                    .getDateSection(sysDate);
            BigDecimal rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");
            BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
            BigDecimal rcvWarehOwnerId = rs
                    .getBigDecimal("RCV_WAREH_OWNER_ID");
            BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");
            BigDecimal lgcWarehId = rs.getBigDecimal("LGC_WAREH_ID");
            String drType = rs.getString("DR_TYPE");
            String brdgMode = rs.getString("BRDG_MODE");
            String delivMode = rs.getString("DELIV_MODE");
            BigDecimal ttlRwd = rs.getBigDecimal("TTL_RWD");
            boolean instStl = BoolStr.getBoolean(rs.getString("INST_STL"));
            String ldgStbNum = rs.getString("LDG_STB_NUM");
            boolean bxiEnable = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            boolean pickReqd = BoolStr.getBoolean(rs.getString("PICK_REQD"));
            boolean rckReqd = BoolStr.getBoolean(rs.getString("RCK_REQD"));
            boolean boxSchd = BoolStr.getBoolean(rs.getString("BOX_SCHD"));
            boolean boxReqd = BoolStr.getBoolean(rs.getString("BOX_REQD"));
            BigDecimal ttlVal = rs.getBigDecimal("TTL_VAL");
            String srcDocType2 = rs.getString("SRC_DOC_TYPE");
            BigDecimal srcDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
            String srcDocNum = rs.getString("SRC_DOC_NUM");
            String cntrNum = rs.getString("CNTR_NUM");
            String progress = rs.getString("PROGRESS");
            String remarks = rs.getString("REMARKS");
            rs.close();
            
            //单据出库审核权限检查
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // Delivery permission is checked against the physical warehouse, not the logical one.
            if (!sysUserPaHome.validate(null, "GOODS_DELIVERY_NOTE_DELIVER", physWarehId,
                    messageHolder)) {
                throw new Exception(messageHolder.value);
            }
            
            String lwaMode = null;
            BigDecimal balWarehId = null;
            BigDecimal dfltLgcWarehId = null;
            // 检查逻辑仓库
            if (lgcWarehId != null) {
                // UNKNOWN_ID means the logical warehouse is decided per product later. The
                // cluster's balance warehouse, allocation mode and default logical warehouse are
                // loaded for that step. A physical warehouse with no cluster is rejected.
                if (lgcWarehId.compareTo(Global.UNKNOWN_ID) == 0) {
                    statement
                            .prepare("SELECT BAL_WAREH_ID, LWA_MODE, DFLT_LGC_WAREH_ID FROM "
                    + "WAREH_CLU" + " WHERE PHY_WAREH_ID = :PHY_WAREH_ID");
                    statement.setBigDecimal("PHY_WAREH_ID", physWarehId);
                    rs = statement.executeQuery();
                    
                    if (rs.next()) {
                        balWarehId = rs.getBigDecimal("BAL_WAREH_ID");
                        lwaMode = rs.getString("LWA_MODE");
                        dfltLgcWarehId = rs.getBigDecimal("DFLT_LGC_WAREH_ID");
                    } else {
                        rs.close();
                        throw new Exception(bundle.getString("MSG_INVALID_LOGICAL_WAREHOUSE"));
                    }
                    rs.close();
                } else {
                    // A concrete logical warehouse must be a member of this physical warehouse's
                    // cluster. Otherwise delivery is refused.
                    statement
                        .prepare("SELECT B.BAL_WAREH_ID FROM "
                                + "WAREH_CLU_DTL"
                                + " A INNER JOIN " + "WAREH_CLU" + " B ON (A.PHY_WAREH_ID = B.PHY_WAREH_ID) "
                                + "WHERE A.PHY_WAREH_ID = :PHY_WAREH_ID AND A.LGC_WAREH_ID = :LGC_WAREH_ID");
                    statement.setBigDecimal("PHY_WAREH_ID", physWarehId);
                    statement.setBigDecimal("LGC_WAREH_ID", lgcWarehId);
                    rs = statement.executeQuery();
                    if (rs.next()) {
                        balWarehId = rs.getBigDecimal("BAL_WAREH_ID");
                    } else {
                        rs.close();
                        throw new Exception(bundle.getString("MSG_INVALID_LOGICAL_WAREHOUSE"));
                    }
                    rs.close();
                }
            }

            // Unless this is a retail settlement or the note comes from another GDN or GRN, the
            // physical warehouse may be neither another cluster's logical member nor its balance
            // warehouse.
            if ((cntrNum == null || !cntrNum.equals("RT_STL"))
                    && (srcDocType2 == null || srcDocType2 != null
                            && !srcDocType2.equals("GDN") 
                            && !srcDocType2.equals("GRN"))) {
                // 检查非逻辑仓库
                statement
                        .prepare("SELECT 1 FROM "
                                + "WAREH_CLU_DTL"
                                + " WHERE LGC_WAREH_ID = :LGC_WAREH_ID");
                statement.setBigDecimal("LGC_WAREH_ID", physWarehId);
                rs = statement.executeQuery();
                if (rs.next()) {
                    rs.close();
                    throw new Exception(bundle
                            .getString("MSG_INVALID_WAREHOUSE"));
                }
                rs.close();
    
                // 检查均衡仓库
                statement
                        .prepare("SELECT 1 FROM "
                                + "WAREH_CLU"
                                + " WHERE BAL_WAREH_ID = :BAL_WAREH_ID");
                statement.setBigDecimal("BAL_WAREH_ID", physWarehId);
                rs = statement.executeQuery();
                if (rs.next()) {
                    rs.close();
                    throw new Exception(bundle
                            .getString("MSG_INVALID_WAREHOUSE"));
                }
                rs.close();
            }
            
            //检查空单
            if (!isRev
                    && (";" + sysParameter.getValue(
                            "GOODS_DELIVERY_NOTE_EMPTY_CHECKING_POINTS")
                            + ";").indexOf("DD;") >= 0) {
                statement
                        .prepare("SELECT COUNT(*) AS CNT FROM "
                                + "STB_DTL"
                                + " WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM " + "AND QTY <> 0");
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setString("STB_NUM", gdnNum);
                rs = statement.executeQuery();
                int i = 0;
                if(rs.next()){
                    i = rs.getInt("CNT");
                }
                rs.close();
                // A note with no non-zero quantity line still counts as non-empty if it has a
                // non-zero box line. It is rejected only when both counts are zero.
                if(i <= 0){
                    statement
                    .prepare("SELECT COUNT(*) AS CNT FROM "
                            + "STB_BXI"
                            + " WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM " + "AND BOX <> 0");
                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("STB_NUM", gdnNum);
                    rs = statement.executeQuery();
                    if(rs.next()){
                        i = rs.getInt("CNT");
                    }
                    rs.close();
                }
                if (i <= 0) {
                    throw new Exception(MessageFormat.format(bundle
                            .getString("MSG_DELIVER_NOTE_EMPTY_IS_FORBIDDEN"),
                            DataModel.getDefault().getCaption("DELIVER")));
                }
            }
            
            // 检查定位
            if (stbLocAdopted ^ locAdopted) {
                throw new IllogicException(MessageFormat.format(bundle
                        .getString("MSG_LOC_ADOPTED_IS_CHANGED"), physWarehId));
            }
            // When the warehouse uses locations, the note must name a delivery location.
            if (locAdopted && delivLocId == null) {
                throw new IllogicException(
                        MessageFormat.format(DataModel.getDefault()
                                .getSentence("MSG_ITEM_HAS_NOT_BEEN_SET"),
                                DataModel.getDefault().getCaption("DELIV_LOC")));
            }
            
            // The bridge mode stays "D" unless the source contract chain supplies one. This
            // default lets the receiving warehouse's fiscal unit be used below.
            String brdgMode2 = "D";
            if (srcDocType2 != null) {
                if (srcDocType2.equals("SLC")) {
                    statement
                            .prepare("SELECT B.PU_BRDG_MODE FROM "
                                    + "SLC"
                                    + " A "
                                    + "INNER JOIN "
                                    + "PUC"
                                    + " B ON (A.PSC_NUM = B.PSC_NUM) "
                                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.SLC_NUM = :SLC_NUM");
                    statement.setBigDecimal("UNIT_ID", srcDocUnitId);
                    statement.setString("SLC_NUM", srcDocNum);
                    rs = statement.executeQuery();
                    if (rs.next()) {
                        brdgMode2 = rs.getString("PU_BRDG_MODE");
                    }
                    rs.close();
                } else if (srcDocType2.equals("SLO")) {
                    statement
                            .prepare("SELECT C.PU_BRDG_MODE FROM "
                                    + "(SLO"
                                    + " A INNER JOIN "
                                    + "PSO"
                                    + " B ON (A.PSO_NUM = B.PSO_NUM)) "
                                    + "INNER JOIN "
                                    + "PUC"
                                    + " C ON (B.PSC_NUM = C.PSC_NUM) "
                                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.SLO_NUM = :SLO_NUM");
                    statement.setBigDecimal("UNIT_ID", srcDocUnitId);
                    statement.setString("SLO_NUM", srcDocNum);
                    rs = statement.executeQuery();
                    if (rs.next()) {
                        brdgMode2 = rs.getString("PU_BRDG_MODE");
                    }
                    rs.close();
                } else if (srcDocType2.equals("PRC")) {
                    statement
                            .prepare("SELECT B.SR_BRDG_MODE FROM "
                                    + "PRC"
                                    + " A "
                                    + "INNER JOIN "
                                    + "SRC"
                                    + " B ON (A.RTC_NUM = B.RTC_NUM) "
                                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
                    statement.setBigDecimal("UNIT_ID", srcDocUnitId);
                    statement.setString("PRC_NUM", srcDocNum);
                    rs = statement.executeQuery();
                    if (rs.next()) {
                        brdgMode2 = rs.getString("SR_BRDG_MODE");
                    }
                    rs.close();
                }
            }
            
            BigDecimal rcvFsclUnitId = null;
            BigDecimal rcvCostGrpId = null;
            // The receiving warehouse's fiscal unit and cost group are used only when that
            // warehouse belongs to the receiving unit and the bridge mode is "D". A named
            // warehouse that cannot be found aborts delivery.
            if (rcvWarehId != null && rcvWarehOwnerId != null && rcvUnitId != null
                    && rcvWarehOwnerId.compareTo(rcvUnitId) == 0 && brdgMode2.equals("D")) {
                statement
                        .prepare("SELECT FSCL_UNIT_ID, COST_GRP_ID FROM "
                                + "WAREH"
                                + " WHERE WAREH_ID = :WAREH_ID");
                statement.setBigDecimal("WAREH_ID", rcvWarehId);
                rs = statement.executeQuery();
                if (rs.next()) {
                    rcvFsclUnitId = rs.getBigDecimal("FSCL_UNIT_ID");
                    rcvCostGrpId = rs.getBigDecimal("COST_GRP_ID");
                } else {
                    rs.close();
                    throw new Exception(MessageFormat.format(DataModel.getDefault()
                            .getSentence("MSG_UNKNOWN_OBJECT"), DataModel
                            .getDefault().getCaption("WAREH"), rcvWarehId));
                }
                rs.close();
            }
            
            //初始化接收对象参数
            VariantHolder holder = new VariantHolder();
            holder.value = new RecordSet();
            
            CompanyHome companyHome = WaiterFactory.getWaiter(CompanyHome.class);
            
            // Fallback order for the fiscal unit: warehouse value, then the company's
            // FSCL_UNIT_ID, then the unit itself.
            if (fsclUnitId == null) {
                if (!companyHome.get(unitId, holder, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
                if (!((RecordSet)holder.value).getRecord(0).getField(
                        "FSCL_UNIT_ID").isNull()) {
                    fsclUnitId = ((RecordSet)holder.value).getRecord(0)
                            .getField("FSCL_UNIT_ID").getNumber();
                } else {
                    fsclUnitId = unitId;
                }
            }
            
            // The receiver's fiscal unit is resolved the same way. When it is found this way, the
            // cost group is the global id rather than a warehouse group.
            if (rcvFsclUnitId == null) {
                if (rcvUnitId != null) {
                    if (!companyHome.get(rcvUnitId, holder, messageHolder)) {
                        throw new Exception(messageHolder.value);
                    }
                    if (!((RecordSet)holder.value).getRecord(0).getField(
                            "FSCL_UNIT_ID").isNull()) {
                        rcvFsclUnitId = ((RecordSet)holder.value).getRecord(0)
                                .getField("FSCL_UNIT_ID").getNumber();
                    } else {
                        rcvFsclUnitId = rcvUnitId;
                    }
                    rcvCostGrpId = Global.GLOBAL_ID;
                }
            }
            
            //交货方
            BigDecimal delivUnitId = tranUnitId != null ? tranUnitId : rcvFsclUnitId;
            
            //交货模式
            String fsclDelivMode;
            
            // This maps the logistic delivery mode to a fiscal one. A sale or purchase whose
            // counterparty is the same fiscal unit becomes a transfer. A transfer across fiscal
            // units becomes "#", which is resolved just below.
            if ((delivMode.equals("SELL") || delivMode.equals("PURT")
                    || delivMode.equals("DIPR") || delivMode.equals("DISL"))
                    && delivUnitId != null && delivUnitId.compareTo(fsclUnitId) == 0) {
                fsclDelivMode = "TRAN";
            } else if (((delivMode.equals("ITOD") || delivMode.equals("ITRT")) || delivMode
                    .equals("TRAN"))
                    && delivUnitId != null && delivUnitId.compareTo(fsclUnitId) != 0) {
                fsclDelivMode = "#";
            } else if (delivMode.equals("RETL") && delivUnitId != null
                    && fsclUnitId.compareTo(delivUnitId) != 0) {
                fsclDelivMode = "SELL";
            } else if (delivMode.equals("CMSL") || delivMode.equals("CDPR")) {
                fsclDelivMode = "TRAN";
            } else if (delivMode.equals("DIPR")) {
                fsclDelivMode = "PURT";
            } else if (delivMode.equals("DISL")) {
                fsclDelivMode = "SELL";
            } else if (delivMode.equals("ITOD") || delivMode.equals("ITRT")) {
                fsclDelivMode = "TRAN";
            } else
                fsclDelivMode = delivMode;
            
            // "#" becomes SELL when the counterparty is a known vendee and PURT otherwise. A
            // default-consignment agreement then turns it into CMSL or CDPR with fiscal mode TRAN.
            if (fsclDelivMode.equals("#")) {
                VendeeHome vendeeHome = WaiterFactory.getWaiter(VendeeHome.class);
                if (vendeeHome.get(new Object[] { delivUnitId, fsclUnitId },
                        new VariantHolder(), messageHolder)) {
                    fsclDelivMode = "SELL";
                    
                    PsAgreementHome agreementHome = WaiterFactory
                            .getWaiter(PsAgreementHome.class);
                    holder.value = new RecordSet();
                    if (agreementHome.getByVender(fsclUnitId, delivUnitId,
                            holder, messageHolder)) {
                        if (BoolStr.getBoolean(((RecordSet)holder.value)
                                .getRecord(0).getField("DFLT_IS_CMS").getString())) {
                            delivMode = "CMSL";
                            fsclDelivMode = "TRAN";
                        }
                    }
                } else {
                    fsclDelivMode = "PURT";

                    PsAgreementHome agreementHome = WaiterFactory
                            .getWaiter(PsAgreementHome.class);
                    holder.value = new RecordSet();
                    if (agreementHome.getByVendee(fsclUnitId, delivUnitId,
                            holder, messageHolder)) {
                        if (BoolStr.getBoolean(((RecordSet)holder.value)
                                .getRecord(0).getField("DFLT_IS_CMS").getString())) {
                            delivMode = "CDPR";
                            fsclDelivMode = "TRAN";
                        }
                    }
                }
            }
            
            // For consignment, the commission unit keeps the counterparty and the delivering unit
            // collapses to the own fiscal unit. For all other modes, the commission unit is the
            // own fiscal unit.
            BigDecimal commisUnitId = delivUnitId;
            if (!delivMode.equals("CMSL") && !delivMode.equals("CDPR")) {
                commisUnitId = fsclUnitId;
            } else {
                delivUnitId = fsclUnitId;
            }
            
            //检查是否内部直通或跨单位
            boolean intra = false;
            boolean cross = false;
            // Intra and cross are only evaluated for non-consignment deliveries with no logical
            // warehouse. Intra means a bridged ("T") delivery within the note's unit. Cross means
            // the source document belongs to a different, non-global unit of a type not in the
            // listed internal types.
            if (!delivMode.equals("CMSL") && !delivMode.equals("CDPR")
                    && lgcWarehId == null) {
                if (srcDocUnitId != null
                        && unitId.compareTo(srcDocUnitId) != 0
                        || unitId.compareTo(fsclUnitId) == 0
                        || !brdgMode.equals("T")) {
                    if (srcDocType2 != null && !srcDocType2.equals("GDN")
                            && !srcDocType2.equals("GRN")
                            && !srcDocType2.equals("RTI")
                            && !srcDocType2.equals("RTO")
                            && !srcDocType2.equals("RPS")
                            && !srcDocType2.equals("RLB")
                            && !srcDocType2.equals("TFN")
                            && !srcDocType2.equals("RGO")
                            && srcDocUnitId != null
                            && unitId.compareTo(srcDocUnitId) != 0
                            && srcDocUnitId.compareTo(Global.GLOBAL_ID) != 0
                            && fsclUnitId.compareTo(srcDocUnitId) != 0) {
                        cross = true;
                    }
                } else {
                    intra = true;
                }
            }
            
            //是否生效
            boolean effective = intra == false && cross == false
                    && lgcWarehId == null;
            
            //客户订单物流延迟结算
            boolean stbEmpty = false;
            // A customer-order note whose order is not in progress "PI" may defer settlement. This
            // applies only if the system parameter allows it and the warehouse is a shop, and the
            // note then stays non-effective.
            if (srcDocType2 != null && srcDocType2.equals("CDO") && suppDocData.recordCount() > 0) {
                statement
                        .prepare("SELECT PROGRESS FROM "
                                + "CDO"
                                + " "
                                + "WHERE CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS");
                statement.setString("CDO_NUM", suppDocData.getRecord(0)
                        .getField("SRC_DOC_NUM").getString());
                statement.setString("PROGRESS", "PI");
                rs = statement.executeQuery();
                if (!rs.next()) {
                    rs.close();
                    stbEmpty = BoolStr.getBoolean(sysParameter.getValue(
                            "SHOP_CUSTOMER_ORDER_LOGISTICS_DEFERRED_SETTLE_ENABLED"));
                    if (stbEmpty) {
                        statement.prepare("SELECT FSCL_DATE FROM " + "SHOP"
                                + " WHERE SHOP_ID = :SHOP_ID");
                        statement.setBigDecimal("SHOP_ID", physWarehId);
                        rs = statement.executeQuery();
                        stbEmpty = rs.next();
                        rs.close();
                    }
                } else
                    rs.close();
            }
            
            if (stbEmpty)
                effective = false;
            
            //占单位
            BigDecimal holdenWarehId = null;
            BigDecimal holdenCostGrpId = null;
            // The held warehouse is set only for an effective transfer within one fiscal unit.
            // TRANSFER_STOCK_HOLDER "D" keeps stock on the delivering warehouse. "R" moves it to
            // the receiving side, or to the consignment warehouse for CMSL or CDPR. Any other
            // value holds it on the fiscal unit with the global cost group.
            if (effective && delivUnitId != null && fsclUnitId.compareTo(delivUnitId) == 0) {
                String stkHolder = sysParameter.getValue(
                        "TRANSFER_STOCK_HOLDER").toUpperCase();
                if (stkHolder.equals("D")) {
                    holdenWarehId = physWarehId;
                    holdenCostGrpId = costGrpId;
                } else if (stkHolder.equals("R")) {
                    if (delivMode.equals("CMSL") || delivMode.equals("CDPR")) {
                        holder.value = new RecordSet();
                        if (delivMode.equals("CMSL")) {
                            CommissionWarehouseHome commissionWarehouseHome = WaiterFactory.getWaiter(CommissionWarehouseHome.class);
                            if (!commissionWarehouseHome.getByVendee(
                                    new Object[] { commisUnitId, fsclUnitId },
                                    holder, messageHolder)) {
                                throw new Exception(messageHolder.value);
                            }
                        } else {
                            CommissionedWarehouseHome commissionedWarehouseHome = WaiterFactory.getWaiter(CommissionedWarehouseHome.class);
                            if (!commissionedWarehouseHome.getByVender(
                                    new Object[] { commisUnitId, fsclUnitId },
                                    holder, messageHolder)) {
                                throw new Exception(messageHolder.value);
                            }
                        }

                        holdenWarehId = ((RecordSet)holder.value).getRecord(0)
                                .getField("WAREH_ID").getNumber();
                        holdenCostGrpId = ((RecordSet)holder.value)
                                .getRecord(0).getField("COST_GRP_ID").getNumber();
                    } else {
                        if (rcvWarehId != null) {
                            holdenWarehId = rcvWarehId;
                            holdenCostGrpId = rcvCostGrpId;
                        } else {
                            holdenWarehId = fsclUnitId;
                            holdenCostGrpId = Global.GLOBAL_ID;
                        }
                    }
                } else {
                    holdenWarehId = fsclUnitId;
                    holdenCostGrpId = Global.GLOBAL_ID;
                }
            }
            
            //生成单据状态
            boolean selfCfmd = !pickReqd && !rckReqd && (!boxReqd || boxSchd);
            
            //更新单据进度
            statement
                    .prepare("UPDATE "
                            + "GDN"
                            + " "
                            + "SET PROGRESS = :NEW_PROGRESS, RCV_FSCL_UNIT_ID = :RCV_FSCL_UNIT_ID, FSCL_DELIV_MODE = :FSCL_DELIV_MODE, DLVR_ID = :DLVR_ID, DELIV_TIME = :DELIV_TIME "
                            + "WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS");

            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("GDN_NUM", gdnNum);
            if (selfCfmd)
                statement.setString("PROGRESS", "CN");
            else
                statement.setString("PROGRESS", "FD");
            statement.setBigDecimal("RCV_FSCL_UNIT_ID", rcvFsclUnitId);
            statement.setString("FSCL_DELIV_MODE", fsclDelivMode);
            statement.setBigDecimal("DLVR_ID", (BigDecimal)WaiterFactory
                    .getSession().getContext().getTopic("USER_ID"));
            statement.setTimestamp("DELIV_TIME",
                    new Timestamp(sysDate.getTime()));

            statement.setString("NEW_PROGRESS", "DD");
            
            // The PROGRESS condition makes this a compare-and-set. A note not in the expected
            // stage updates nothing and delivery is refused.
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_DELIVER"),
                        DataModel.getDefault().getCaption("GDN"), gdnNum));
            }
            
            statement
                    .prepare("UPDATE "
                            + "STB"
                            + " "
                            + "SET EFFECTIVE = :NEW_EFFECTIVE, FSCL_DATE = :FSCL_DATE, FSCL_UNIT_ID = :FSCL_UNIT_ID, COST_GRP_ID = :COST_GRP_ID, "
                            + "HLDN_WAREH_ID = :HLDN_WAREH_ID, HLDN_COST_GRP_ID = :HLDN_COST_GRP_ID "
                            + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM " + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED "
                            + "AND EFFECTIVE = :EFFECTIVE AND LDG_STB_NUM IS NULL");

            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("STB_NUM", gdnNum);
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            statement.setString("EFFECTIVE", "F");
            // A completion note (source GDN with number "*") always stays non-effective.
            statement.setString("NEW_EFFECTIVE", srcDocType2 != null
                    && srcDocType2.equals("GDN") && srcDocNum.equals("*") ? "F"
                    : BoolStr.getString(effective));
            statement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
            statement.setBigDecimal("FSCL_UNIT_ID", fsclUnitId);
            statement.setBigDecimal("COST_GRP_ID", costGrpId);
            statement.setBigDecimal("HLDN_WAREH_ID",holdenWarehId);
            statement.setBigDecimal("HLDN_COST_GRP_ID",holdenCostGrpId);
            
            // The update only succeeds for a note that is not suspended, not cancelled, not yet
            // effective and not led by another note. Nested child deliveries depend on this, so
            // LDG_STB_NUM is cleared around them below.
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_DELIVER"),
                        DataModel.getDefault().getCaption("GDN"), gdnNum));
            }
            
            //同步STB_UID
            if (uigAdopted && !stbEmpty) {
                ProductUIDStockHome productUIDStockHome = WaiterFactory
                        .getWaiter(ProductUIDStockHome.class);
                if (!productUIDStockHome.update("GDN", unitId, gdnNum, false,
                        messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }
            
            BoxedStockHome boxedStockHome = WaiterFactory.getWaiter(BoxedStockHome.class);
            AssortedStockHome assortedStockHome = WaiterFactory.getWaiter(AssortedStockHome.class);
            StockHome stockHome = WaiterFactory.getWaiter(StockHome.class);
            
            //解除占用库位
            if (!isRev && progress.equals("FD") && stkAdopted == true && locAdopted == true) {
                if (!boxedStockHome.deregisterLocationPending(physWarehId,
                        "CM", "GDN", unitId, gdnNum, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
                if (!assortedStockHome.deregisterLocationPending(physWarehId,
                        "CM", "GDN", unitId, gdnNum, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
                if (!stockHome.deregisterLocationPending(physWarehId,
                        "CM", "GDN", unitId, gdnNum, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }
            
            //处理配送子单据
            boolean cmpl = srcDocType2 != null && srcDocType2.equals("GDN")
                    && srcDocNum != null && srcDocNum.equals("*");
            if (cmpl) {
                if (!isRev && suppDocData.recordCount() > 0) {
                    subDocData = new Object[suppDocData.recordCount()];
                    statement
                            .prepare("SELECT B.PROD_CLS_ID, A.PROD_ID, B.COLOR_ID, B.SPEC_ID, B.EDITION, "
                            + "C.STK_ADOPTED, A.QTY, A.VAL, A.TAX FROM "
                            + "((STB_DOC_DTL"
                            + " A "
                            + "INNER JOIN "
                            + "PRODUCT"
                            + " B ON (A.PROD_ID = B.PROD_ID)) "
                            + "INNER JOIN "
                            + "PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = :SRC_DOC_NUM "
                            + "ORDER BY B.PROD_CLS_ID, A.PROD_ID");

                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("STB_NUM", gdnNum);
                    // The detail query is prepared once. Only the source-document parameters
                    // change per row, and each result lands at the same index as its row in
                    // suppDocData.
                    for (int i = 0; i < suppDocData.recordCount(); i++) {
                        String srcDocType3 = suppDocData.getRecord(i)
                                .getField("SRC_DOC_TYPE").getString();
                        BigDecimal srcDocUnitId2 = suppDocData.getRecord(i)
                                .getField("SRC_DOC_UNIT_ID").getNumber();
                        String srcDocNum3 = suppDocData.getRecord(i)
                                .getField("SRC_DOC_NUM").getString();

                        statement.setString("SRC_DOC_TYPE", srcDocType3);
                        statement.setBigDecimal("SRC_DOC_UNIT_ID",srcDocUnitId2);
                        statement.setString("SRC_DOC_NUM", srcDocNum3);
                        RecordSet recordSet = new RecordSet();
                        RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);
                        
                        Object[] sub = (Object[])subDocData;
                        sub[i] = new RecordSet[] { recordSet };
                    }
                }

                if (!isRev && suppDocData.recordCount() > 0) {
                    for (int i = 0; i < suppDocData.recordCount(); i++) {
                        String srcDocType3 = suppDocData.getRecord(i)
                                .getField("SRC_DOC_TYPE").getString();
                        BigDecimal srcDocUnitId2 = suppDocData.getRecord(i)
                                .getField("SRC_DOC_UNIT_ID").getNumber();
                        String srcDocNum3 = suppDocData.getRecord(i)
                                .getField("SRC_DOC_NUM").getString();

                        deliverDoc(srcDocType3, srcDocUnitId2, srcDocNum3,
                                ((Object[])subDocData)[i], messageHolder);
                    }
                }
                
                if (!isRev) {
                    //执行子单据
                    statement
                            .prepare("SELECT A.STB_NUM, B.PROD_ID, B.EXPD_QTY, B.QTY FROM "
                                    + "STB"
                                    + " A "
                                    + "INNER JOIN "
                                    + "STB_DTL"
                                    + " B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM) "
                                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.LDG_STB_NUM = :LDG_STB_NUM "
                                    + "ORDER BY A.STB_NUM, B.PROD_ID");
                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("LDG_STB_NUM", gdnNum);
                    RecordSet dtlRecordSet = new RecordSet();
                    RecordSetHelper.loadFromResultSet(statement.executeQuery(), dtlRecordSet);
                    
                    statement
                            .prepare("SELECT A.STB_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.EXPD_BOX, B.BOX FROM "
                                    + "STB"
                                    + " A "
                                    + "INNER JOIN "
                                    + "STB_BXI"
                                    + " B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM) "
                                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.LDG_STB_NUM = :LDG_STB_NUM "
                                    + "ORDER BY A.STB_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR");
                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("LDG_STB_NUM", gdnNum);
                    RecordSet bxiRecordSet = new RecordSet();
                    RecordSetHelper.loadFromResultSet(statement.executeQuery(), bxiRecordSet);

                    statement
                            .prepare("SELECT A.STB_NUM, B.BOX_CODE, B.EXPD_BOX, B.BOX FROM "
                                    + "STB"
                                    + " A "
                                    + "INNER JOIN "
                                    + "STB_BOX"
                                    + " B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM) "
                                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.LDG_STB_NUM = :LDG_STB_NUM "
                                    + "ORDER BY A.STB_NUM, B.BOX_CODE");
                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("LDG_STB_NUM", gdnNum);
                    
                    RecordSet boxRecordSet = new RecordSet();
                    RecordSetHelper.loadFromResultSet(statement.executeQuery(), boxRecordSet);

                    ArrayList allMissingItem = new ArrayList();

                    RecordSet deliverBoxes = new RecordSet();
                    if (boxSchd) {
                        statement
                                .prepare("SELECT BOX_CODE, BOX FROM "
                                        + "STB_BOX"
                                        + " WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM ORDER BY BOX_CODE");
                        statement.setBigDecimal("UNIT_ID", unitId);
                        statement.setString("STB_NUM", gdnNum);
                        RecordSetHelper.loadFromResultSet(statement
                                .executeQuery(), deliverBoxes);

                        for (int i = 0; i < deliverBoxes.recordCount(); i++) {
                            String code = deliverBoxes.getRecord(i).getField(
                                    "BOX_CODE").getString();
                            BigDecimal qty = deliverBoxes.getRecord(i).getField("BOX")
                                    .getNumber();

                            int index = boxRecordSet.locate(0, "BOX_CODE", code, 0);
                            // Allocation fills child lines in order, taking up to each line's
                            // expected amount when the signs agree. For example, expected 5, 3 and
                            // qty 7 give 5 then 2. For negatives, expected -5 and qty -3 give -3.
                            // When the signs differ, the full expected amount is taken.
                            while (index >= 0 && qty.compareTo(BigDecimal.ZERO) != 0) {
                                BigDecimal expdBox = boxRecordSet.getRecord(index)
                                        .getField("EXPD_BOX").getNumber();
                                if (expdBox.compareTo(BigDecimal.ZERO) != 0) {
                                    if (expdBox.signum() * qty.signum() > 0)
                                        expdBox = expdBox.signum() > 0 ?
                                                                                  qty
                                                        .compareTo(expdBox) < 0 ? qty : expdBox
                                                                                 : qty
                                                        .compareTo(expdBox) > 0 ? qty
                                                                                     : expdBox;
                                    boxRecordSet.getRecord(index).getField("BOX")
                                            .setNumber(expdBox);
                                    qty = qty.subtract(expdBox);
                                }

                                index = boxRecordSet.locate(index + 1, "BOX_CODE",code, 0);
                            }
                            
                            // Whatever cannot be placed on any child line is reported as missing.
                            if (qty.compareTo(BigDecimal.ZERO) != 0) {
                                // The list of missing items is capped at 50. Reaching the cap also
                                // stops scanning the remaining rows.
                                if (allMissingItem.size() >= 50)
                                    // 最多列出50项
                                    break;
                                allMissingItem.add(code);
                            }
                        }
                        
                        // After box allocation, box contents are spread onto assortment lines
                        // (only when BXI is enabled) and then onto detail lines.
                        distributeBoxContents(boxRecordSet, bxiEnable ? bxiRecordSet : null, dtlRecordSet);
                    } else {
                        ProductClassHome productClassHome = null;
                        ProductHome productHome = null;
                        ColorHome colorHome = null;
                        
                        RecordSet deliverDetail = new RecordSet();
                        if (bxiEnable) {
                            statement
                                    .prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, BOX FROM "
                                            + "STB_BXI"
                                            + " WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM ORDER BY PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR");
                            statement.setBigDecimal("UNIT_ID", unitId);
                            statement.setString("STB_NUM", gdnNum);
                            RecordSetHelper.loadFromResultSet(statement
                                    .executeQuery(), deliverDetail);
    
                            for (int i = 0; i < deliverDetail.recordCount(); i++) {
                                BigDecimal prodClsId = deliverDetail.getRecord(i).getField(
                                        "PROD_CLS_ID").getNumber();
                                BigDecimal colorId = deliverDetail.getRecord(i).getField(
                                        "COLOR_ID").getNumber();
                                String edition = deliverDetail.getRecord(i).getField(
                                        "EDITION").getString();
                                String egnStr = deliverDetail.getRecord(i).getField(
                                        "EGN_STR").getString();
                                
                                BigDecimal qty = deliverDetail.getRecord(i).getField("BOX")
                                        .getNumber();
    
                                int index = bxiRecordSet.locate(0, new String[] { "PROD_CLS_ID",
                                                "COLOR_ID", "EDITION", "EGN_STR" },
                                        new Object[] { prodClsId, colorId, edition, egnStr }, 0);
                                while (index >= 0 && qty.compareTo(BigDecimal.ZERO) != 0) {
                                    BigDecimal expdAss = bxiRecordSet.getRecord(index)
                                            .getField("EXPD_BOX").getNumber();
                                    if (expdAss.compareTo(BigDecimal.ZERO) != 0) {
                                        if (expdAss.signum() * qty.signum() > 0)
                                            expdAss = expdAss.signum() > 0 ? qty
                                                            .compareTo(expdAss) < 0 ? qty : expdAss
                                                                               : qty
                                                            .compareTo(expdAss) > 0 ? qty
                                                                                         : expdAss;
    
                                        bxiRecordSet.getRecord(index).getField("BOX")
                                                .setNumber(expdAss);
    
                                        qty = qty.subtract(expdAss);
                                    }
    
                                    index = bxiRecordSet.locate(index + 1, new String[] { "PROD_CLS_ID",
                                                    "COLOR_ID", "EDITION", "EGN_STR" },
                                            new Object[] { prodClsId, colorId, edition, egnStr },
                                            0);
                                }
                                
                                if (qty.compareTo(BigDecimal.ZERO) != 0) {
                                    if (allMissingItem.size() >= 50)
                                        // 最多列出50项
                                        break;
    
                                    // The lookup services are fetched lazily, only once a missing
                                    // item needs its code.
                                    if (productClassHome == null) {
                                        productClassHome = WaiterFactory.getWaiter(ProductClassHome.class);
                                    }
                                    if (colorHome == null) {
                                        colorHome = WaiterFactory.getWaiter(ColorHome.class);
                                    }
                                    
                                    allMissingItem
                                            .add(productClassHome.getCode(prodClsId)
                                                    + ":"
                                                    + (colorId.compareTo(Global.UNKNOWN_ID) == 0 ? "#"
                                                                                                  : colorHome
                                                                    .getCode(colorId))
                                                    + ":" + edition
                                                    + ":" + egnStr);
                                }
                            }
    
                            distributeEgnQuantities(bxiRecordSet, dtlRecordSet);
                        } else {
                            statement
                                    .prepare("SELECT PROD_ID, QTY FROM "
                                            + "STB_DTL"
                                            + " WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM ORDER BY PROD_ID");
                            statement.setBigDecimal("UNIT_ID", unitId);
                            statement.setString("STB_NUM", gdnNum);
                            RecordSetHelper.loadFromResultSet(statement
                                    .executeQuery(), deliverDetail);
    
                            for (int i = 0; i < deliverDetail.recordCount(); i++) {
                                BigDecimal prodId = deliverDetail.getRecord(i).getField(
                                        "PROD_ID").getNumber();
                                BigDecimal qty = deliverDetail.getRecord(i).getField("QTY")
                                        .getNumber();
    
                                int index = dtlRecordSet.locate(0, "PROD_ID", prodId, 0);
                                while (index >= 0 && qty.compareTo(BigDecimal.ZERO) != 0) {
                                    BigDecimal expdQty = dtlRecordSet.getRecord(index)
                                            .getField("EXPD_QTY").getNumber();
                                    if (expdQty.compareTo(BigDecimal.ZERO) != 0) {
                                        if (expdQty.signum() * qty.signum() > 0)
                                            expdQty = expdQty.signum() > 0 ? qty
                                                            .compareTo(expdQty) < 0 ? qty : expdQty
                                                                               : qty
                                                            .compareTo(expdQty) > 0 ? qty
                                                                                        : expdQty;
    
                                        dtlRecordSet.getRecord(index).getField("QTY")
                                                .setNumber(expdQty);
    
                                        qty = qty.subtract(expdQty);
                                    }
    
                                    index = dtlRecordSet.locate(index + 1, "PROD_ID", prodId, 0);
                                }

                                if (qty.compareTo(BigDecimal.ZERO) != 0) {
                                    if (allMissingItem.size() >= 50)
                                        // 最多列出50项
                                        break;

                                    if (productHome == null) {
                                        productHome = WaiterFactory.getWaiter(ProductHome.class);
                                    }
                                    allMissingItem.add(productHome.getCode(prodId));
                                }
                            }
                        }
                    }
                    
                    if (allMissingItem.size() > 0) {
                        StringBuffer stringBuffer = new StringBuffer(MessageFormat
                                .format(bundle
                        .getString("MSG_DELIV_QTY_EXCEEDS_SUB_DOC"), DataModel
                                        .getDefault().getCaption("GDN"), gdnNum));
                        // Missing items are sorted and printed ten per line. Each group of ten
                        // starts a new line, and items within a line are comma-separated.
                        String[] sortValue = (String[])allMissingItem
                                .toArray(new String[0]);
                        Arrays.sort(sortValue);

                        for (int i = 0; i < sortValue.length; i++) {
                            if (i % 10 == 0)
                                stringBuffer
                                        .append(System.getProperty("line.separator"));
                            if (i % 10 != 0)
                                stringBuffer.append(", ");
                            stringBuffer.append(sortValue[i]);
                        }

                        throw new Exception(stringBuffer.toString());
                    }

                    // 执行子单据
                    statement
                            .prepare("SELECT STB_NUM FROM "
                                    + "STB"
                                    + " WHERE UNIT_ID = :UNIT_ID AND LDG_STB_NUM = :LDG_STB_NUM ORDER BY STB_NUM");

                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("LDG_STB_NUM", gdnNum);
                    RecordSet stbRecordSet = new RecordSet();
                    RecordSetHelper.loadFromResultSet(statement.executeQuery(), stbRecordSet);

                    statement
                            .prepare("UPDATE "
                                    + "STB"
                                    + " "
                                    + "SET LDG_STB_NUM = :LDG_STB_NUM WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                    statement.setBigDecimal("UNIT_ID", unitId);

                    GoodsDeliveryNoteHome gdnHome = WaiterFactory
                            .getWaiter(GoodsDeliveryNoteHome.class);

                    // Each child's LDG_STB_NUM is cleared so that the child's own deliver call can
                    // pass the "LDG_STB_NUM IS NULL" check. The link is restored after the child
                    // is delivered.
                    for (int i = 0; i < stbRecordSet.recordCount(); i++) {
                        String stbNum = stbRecordSet.getRecord(i).getField("STB_NUM")
                                .getString();
                        statement.setString("STB_NUM", stbNum);
                        statement.setString("LDG_STB_NUM", null);
                        statement.executeUpdate();

                        holder.value = new TransientRecordSet[] { new TransientRecordSet(),
                                new TransientRecordSet(), new TransientRecordSet(),
                                new TransientRecordSet() };

                        if (!gdnHome.get(new Object[] { unitId, stbNum }, holder, messageHolder)) {
                            throw new Exception(messageHolder.value);
                        }
                        RecordSet stbRecordSet2 = ((RecordSet[])holder.value)[0];
                        RecordSet stbDtlRecordSet2 = ((RecordSet[])holder.value)[1];
                        RecordSet stbBxiRecordSet2 = ((RecordSet[])holder.value)[2];
                        RecordSet stbBoxRecordSet2 = ((RecordSet[])holder.value)[3];

                        for (int k = 0; k < boxRecordSet.recordCount(); k++) {
                            if (boxRecordSet.getRecord(k).getField("STB_NUM")
                                    .getString().equals(stbNum)) {
                                int index = stbBoxRecordSet2.locate(0, "BOX_CODE",
                                        boxRecordSet.getRecord(k).getField("BOX_CODE")
                                                .getString(), 0);
                                if (index >= 0) {
                                    stbBoxRecordSet2.getRecord(index).getField("BOX")
                                            .setNumber(
                                                    boxRecordSet.getRecord(k).getField("BOX")
                                                            .getNumber());
                                    stbBoxRecordSet2.getRecord(index).post();
                                }
                            }
                        }

                        for (int k = 0; k < dtlRecordSet.recordCount(); k++) {
                            if (dtlRecordSet.getRecord(k).getField("STB_NUM")
                                    .getString().equals(stbNum)) {
                                int index = stbDtlRecordSet2.locate(0, "PROD_ID",
                                        dtlRecordSet.getRecord(k).getField("PROD_ID")
                                                .getNumber(), 0);
                                if (index >= 0) {
                                    Record r = stbDtlRecordSet2.getRecord(index);
                                    BigDecimal qty = dtlRecordSet.getRecord(k).getField(
                                            "QTY").getNumber();
                                    r.getField("QTY").setNumber(qty);
                                    // Line value is the final price times quantity, rounded
                                    // half-up to two decimals.
                                    r.getField("VAL").setNumber(r.getField("FNL_PRICE").getNumber().multiply(qty).setScale(2, BigDecimal.ROUND_HALF_UP));
                                    // Tax is extracted from a tax-inclusive value as VAL times
                                    // rate divided by (1 + rate). For example, 113.00 at 0.13
                                    // gives 13.00.
                                    r.getField("TAX").setNumber(r.getField("VAL").getNumber().multiply(r.getField("TAX_RATE").getNumber()).divide(BigDecimal.ONE.add(r.getField("TAX_RATE").getNumber()), 2, BigDecimal.ROUND_HALF_UP));
                                    BigDecimal mkUnitPrice = r.getField("MK_UNIT_PRICE").getNumber();
                                    r.getField("MKV").setNumber(mkUnitPrice.multiply(qty).setScale(2, BigDecimal.ROUND_HALF_UP));
                                    r.post();
                                }
                            }
                        }

                        for (int k = 0; k < bxiRecordSet.recordCount(); k++) {
                            if (bxiRecordSet.getRecord(k).getField("STB_NUM")
                                    .getString().equals(stbNum)) {
                                int index = stbBxiRecordSet2.locate(0, new String[] { "PROD_CLS_ID",
                                                "COLOR_ID", "EDITION", "EGN_STR" },
                                        new Object[] {
                                                bxiRecordSet.getRecord(k).getField(
                                                        "PROD_CLS_ID").getNumber(),
                                                bxiRecordSet.getRecord(k).getField(
                                                        "COLOR_ID").getNumber(),
                                                bxiRecordSet.getRecord(k).getField(
                                                        "EDITION").getString(),
                                                bxiRecordSet.getRecord(k).getField(
                                                        "EGN_STR").getString() }, 0);
                                if (index >= 0) {
                                    stbBxiRecordSet2.getRecord(index).getField("BOX")
                                            .setNumber(
                                                    bxiRecordSet.getRecord(k).getField(
                                                            "BOX").getNumber());
                                    stbBxiRecordSet2.getRecord(index).post();
                                }
                            }
                        }

                        stbRecordSet2.getRecord(0).getField("FSCL_DATE_APTD")
                                .setString(BoolStr.getString(fsclDateAptd));

                        stbRecordSet2.getRecord(0).getField("FSCL_DATE")
                                .setDate(fsclDate);

                        stbRecordSet2.getRecord(0).post();

                        DeltaRecordSet[] modHolder = new DeltaRecordSet[] {
                                new DeltaRecordSet(stbRecordSet2.getFormat()),
                                new DeltaRecordSet(), new DeltaRecordSet(),
                                new DeltaRecordSet() };

                        RecordSetHelper.saveToDeltaRecordSet(stbRecordSet2, modHolder[0]);
                        RecordSetHelper.saveToDeltaRecordSet(stbDtlRecordSet2, modHolder[1]);
                        RecordSetHelper.saveToDeltaRecordSet(stbBxiRecordSet2, modHolder[2]);
                        RecordSetHelper.saveToDeltaRecordSet(stbBoxRecordSet2, modHolder[3]);

                        // When the header carried no change, a copy of the header row is appended
                        // untraced so that modify still receives a header record.
                        if (modHolder[0].recordCount() == 0) {
                            modHolder[0].setTrace(false);
                            modHolder[0].append(0, 2,
                                            (Record)stbRecordSet2.getRecord(0).clone(),
                                            (Record)stbRecordSet2.getRecord(0).clone());
                            modHolder[0].setTrace(true);
                        }

                        VariantHolder variantHolder2 = new VariantHolder();

                        // Each child goes through modify, confirm and deliver in that order. Its
                        // nested deliver finds the shared task cache and queues its tasks there.
                        if (!gdnHome.modify(new Object[] { unitId, stbNum }, modHolder,
                                        variantHolder2, null, messageHolder)) {
                            throw new Exception(messageHolder.value);
                        }

                        if (!gdnHome.confirm(new Object[] { unitId, stbNum }, null,
                                        messageHolder)) {
                            throw new Exception(messageHolder.value);
                        }

                        if (!gdnHome.deliver(new Object[] { unitId, stbNum }, null,
                                        messageHolder)) {
                            throw new Exception(messageHolder.value);
                        }

                        statement.setString("STB_NUM", stbNum);
                        statement.setString("LDG_STB_NUM", gdnNum);
                        statement.executeUpdate();
                    }
                }
                
                if (!isRev && suppDocData.recordCount() > 0) {
                    for (int i = 0; i < suppDocData.recordCount(); i++) {
                        String srcDocType3 = suppDocData.getRecord(i).getField("SRC_DOC_TYPE").getString();
                        BigDecimal srcDocUnitId2 = suppDocData.getRecord(i).getField("SRC_DOC_UNIT_ID").getNumber();
                        String srcDocNum3 = suppDocData.getRecord(i).getField("SRC_DOC_NUM").getString();
                        
                        // Source documents marked "*", or whose home does not implement
                        // DocDeliverableEx, get no post-delivery call.
                        if (srcDocType3.trim().equals("*")
                                || !DocDeliverableEx.class
                                        .isAssignableFrom(Class.forName(DocIntf
                                                .getHome(srcDocType3)))) {
                            continue;
                        }
                        
                        postDocDeliver(srcDocType3, srcDocUnitId2, srcDocNum3,((Object[])subDocData)[i], messageHolder);
                    }
                } 
            } else {
                String diffCtl = "NN";
                boolean mnlRwd = true;
                statement.prepare("SELECT DIFF_CTRL, MNL_RWD FROM " + "WAREH_DMODE" + " WHERE WAREH_ID = "
                + ":WAREH_ID AND DELIV_MODE = :DELIV_MODE");
                statement.setBigDecimal("WAREH_ID",physWarehId);
                statement.setString("DELIV_MODE",delivMode);
                rs = statement.executeQuery();
                if (rs.next()) {
                    diffCtl = rs.getString("DIFF_CTRL");
                    mnlRwd = BoolStr.getBoolean(rs.getString("MNL_RWD"));
                }
                rs.close();
                
                if (!isRev && !diffCtl.equals("NN")) {
                    // EQ rejects any difference. NG rejects actual quantities above expected. Any
                    // other control value rejects actual quantities below expected.
                    String operator = diffCtl.equals("EQ") ? "<>" : diffCtl.equals("NG") ? ">" : "<";
                    statement.prepare(
                        new StringBuilder("SELECT B.PROD_CODE FROM (")
                        .append("STB_DTL")
                        .append(" A  INNER JOIN ")
                        .append("PRODUCT")
                        .append(" B ON (A.PROD_ID = B.PROD_ID)) ")
                        .append("WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.QTY ")
                        .append(operator).append(" A.EXPD_QTY").toString());
                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("STB_NUM", gdnNum);
                    
                    RecordSet unmatchRecordSet = new RecordSet();
                    RecordSetHelper.loadFromResultSet(statement.executeQuery(), unmatchRecordSet);
                    
                    if (unmatchRecordSet.recordCount() > 0) {
                        String msg = MessageFormat.format(bundle
                                .getString("MSG_QTY_EXCEEDS_EXPD_QTY"),
                                DataModel.getDefault().getCaption("GDN"), gdnNum);
                        
                        // Offending product codes are listed ten per line.
                        for (int i = 0; i < unmatchRecordSet.recordCount(); i++) {
                            msg += (i % 10 == 0 ? System.getProperty("line.separator")
                                                     : ", ")+
                                            unmatchRecordSet.getRecord(i).getField("PROD_CODE")
                                                    .getString();
                        }
                        throw new Exception(msg);
                    }
                }
                
                RecordSet deliverDetail = new RecordSet();
                
                statement.prepare("SELECT B.PROD_CLS_ID, A.PROD_ID, B.COLOR_ID, B.SPEC_ID, B.EDITION, "
                    + "C.STK_ADOPTED, A.QTY, A.VAL, A.TAX, A.MKV FROM "
                    + "(("
                    + "STB_DTL A  INNER JOIN "
                    + "PRODUCT"
                    + " B ON (A.PROD_ID = B.PROD_ID)) "
                    + "INNER JOIN "
                    + "PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM "
                    + "ORDER BY B.PROD_CLS_ID, A.PROD_ID");

                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setString("STB_NUM", gdnNum);
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),deliverDetail);
                
                boolean spot = true;
                
                // Prices are recalculated only for non-reversal sales and purchases, and for
                // transfers through a transfer unit that end up fiscally as a sale or purchase.
                if (!isRev &&
                    (
                        delivMode.equals("SELL")
                        || delivMode.equals("PURT")
                        || ((delivMode.equals("TRAN") || delivMode.equals("ITOD")) && (fsclDelivMode.equals("SELL") || fsclDelivMode.equals("PURT")) && tranUnitId != null)
                    )
                ) {
                    boolean itacPrice = false;
                    String pscType = null;
                    String pricingSite = "";
                    String pricingMode = null;
                    
                    BigDecimal vendeeId = null;
                    BigDecimal venderId = null;
                    boolean sellPurcAdjIn = false;
                    
                    String srcDocType3 = srcDocType2;
                    BigDecimal srcDocUnitId3 = srcDocUnitId;
                    String srcDocNum3 = srcDocNum;
                    
                    // 收货单位相同时，取来源配送单的来源单据
                    if (srcDocType3 != null && srcDocType3.equals("GDN") 
                            && ldgStbNum != null && ldgStbNum.length() > 0) {
                        statement.prepare("SELECT A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, B.RCV_UNIT_ID FROM STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
                        statement.setBigDecimal("UNIT_ID", srcDocUnitId3);
                        statement.setString("STB_NUM", srcDocNum3);
                        rs = statement.executeQuery();
                        if (rs.next()) {
                            BigDecimal rcvUnitId2 = rs.getBigDecimal("RCV_UNIT_ID");
                            if (rcvUnitId2 != null && rcvUnitId != null && rcvUnitId2.compareTo(rcvUnitId) == 0) {
                                srcDocType3 = rs.getString("SRC_DOC_TYPE");
                                srcDocUnitId3 = rs.getBigDecimal("SRC_DOC_UNIT_ID");
                                srcDocNum3 = rs.getString("SRC_DOC_NUM");
                            }
                        }
                        rs.close();
                    }
                    
                    if (srcDocType3 != null) {
                        // Sales contracts and orders are priced from their contract only when the
                        // delivery is not cross-unit. The contract decides price site, type, and
                        // whether pricing is consignment (CM), spot (SP) or futures (FT).
                        if (cross == false && srcDocType3.equals("SLC")) {
                            statement
                                    .prepare("SELECT B.VENDER_ID, B.VENDEE_ID, B.PRC_SITE, B.PSC_TYPE, B.IS_CMS, B.IS_SPOT FROM "
                                            + "SLC"
                                            + " A "
                                            + "INNER JOIN "
                                            + "PSC"
                                            + " B ON(A.PSC_NUM = B.PSC_NUM)"
                                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.SLC_NUM = :SLC_NUM");
                            statement.setBigDecimal("UNIT_ID", srcDocUnitId3);
                            statement.setString("SLC_NUM", srcDocNum3);
                            rs = statement.executeQuery();
                            rs.next();
                            itacPrice = rs.getString("PRC_SITE").equals("DL");
                            
                            pscType = rs.getString("PSC_TYPE");
                            spot = BoolStr.getBoolean(rs.getString("IS_SPOT"));
                            pricingMode = BoolStr.getBoolean(rs.getString("IS_CMS")) ? "CM"
                                                                                                : spot ? "SP" : "FT";
                            venderId = rs.getBigDecimal("VENDER_ID");
                            vendeeId = rs.getBigDecimal("VENDEE_ID");
                            rs.close();
                            pricingSite = "S";
                        } else if (cross == false && srcDocType3.equals("SLO")) {
                            statement
                                    .prepare("SELECT C.VENDER_ID, C.VENDEE_ID, C.PRC_SITE, C.PSC_TYPE, C.IS_CMS, C.IS_SPOT FROM "
                                            + "(("
                                            + "SLO"
                                            + " A "
                                            + "INNER JOIN "
                                            + "PSO"
                                            + " B ON(A.PSO_NUM = B.PSO_NUM))"
                                            + "LEFT OUTER JOIN "
                                            + "PSC"
                                            + " C ON(B.PSC_NUM = C.PSC_NUM))"
                                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.SLO_NUM = :SLO_NUM");
                            statement.setBigDecimal("UNIT_ID", srcDocUnitId3);
                            statement.setString("SLO_NUM", srcDocNum3);
                            rs = statement.executeQuery();
                            rs.next();
                            String s = rs.getString("PRC_SITE");
                            itacPrice = s != null && s.equals("DL");
                            
                            pscType = rs.getString("PSC_TYPE");
                            spot = BoolStr.getBoolean(rs.getString("IS_SPOT"));
                            pricingMode = BoolStr.getBoolean(rs.getString("IS_CMS")) ? "CM"
                                                                                                : spot ? "SP" : "FT";
                            venderId = rs.getBigDecimal("VENDER_ID");
                            vendeeId = rs.getBigDecimal("VENDEE_ID");
                            rs.close();
                            pricingSite = "S";
                        } else if (srcDocType3.equals("PRC")) {
                            statement
                                    .prepare("SELECT B.VENDER_ID, B.VENDEE_ID, B.PRC_SITE, B.IS_CMS FROM "
                                            + "PRC"
                                            + " A "
                                            + "INNER JOIN "
                                            + "RTC"
                                            + " B ON (A.RTC_NUM = B.RTC_NUM)"
                                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
                            statement.setBigDecimal("UNIT_ID", srcDocUnitId3);
                            statement.setString("PRC_NUM", srcDocNum3);
                            rs = statement.executeQuery();
                            rs.next();
                            itacPrice = rs.getString("PRC_SITE").equals("DL");
                            pricingMode = BoolStr.getBoolean(rs.getString("IS_CMS")) ? "CM" : "SP";
                            
                            venderId = rs.getBigDecimal("VENDER_ID");
                            vendeeId = rs.getBigDecimal("VENDEE_ID");
                            
                            rs.close();
                            pricingSite = "P";
                        } else if (srcDocType3.equals("TFN")) {
                            itacPrice = true;
                            spot = true;
                            vendeeId = fsclUnitId;
                            venderId = tranUnitId;
                            pricingMode = "SP";
                            pricingSite = "S";
                        } else if (srcDocType3.equals("IBC") || srcDocType3.equals("IBO")) {
                            itacPrice = true;
                            spot = true;
                            venderId = unitId;
                            vendeeId = fsclUnitId;
                            pricingMode = "SP";
                            pricingSite = "S";
                        } else if (srcDocType3.equals("GDN")) {
                            statement
                                    .prepare("SELECT B.FSCL_UNIT_ID, A.RCV_FSCL_UNIT_ID, B.TRAN_UNIT_ID FROM "
                                            + "GDN"
                                            + " A "
                                            + "INNER JOIN "
                                            + "STB"
                                            + " B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)"
                                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :GDN_NUM");
                            statement.setBigDecimal("UNIT_ID", srcDocUnitId3);
                            statement.setString("GDN_NUM", srcDocNum3);
                            rs = statement.executeQuery();
                            rs.next();
                            BigDecimal srcFsclUnitId = rs.getBigDecimal("FSCL_UNIT_ID");
                            BigDecimal rcvFsclUnitId2 = rs.getBigDecimal("RCV_FSCL_UNIT_ID");
                            BigDecimal tranUnitId2 = rs.getBigDecimal("TRAN_UNIT_ID");
                            rs.close();
                            
                            // A GDN source is repriced only when its fiscal unit differs from its
                            // transfer unit and either fiscal side has changed. SELL prices from
                            // the seller side, and any other mode from the purchase side.
                            if ((tranUnitId2 == null || srcFsclUnitId.compareTo(tranUnitId2) != 0)
                                    && (rcvFsclUnitId != null && (fsclUnitId.compareTo(srcFsclUnitId) != 0 || rcvFsclUnitId
                                            .compareTo(rcvFsclUnitId2) != 0))) {
                                itacPrice = true;
                                spot = true;
                                pricingMode = spot ? "SP" : "FT";
                                if (delivMode.equals("SELL")) {
                                    pricingSite = "S";
                                    venderId = fsclUnitId;
                                    vendeeId = rcvFsclUnitId;
                                } else {
                                    pricingSite = "P";
                                    vendeeId = fsclUnitId;
                                    venderId = rcvFsclUnitId;
                                }
                            }
                        } else if (srcDocType3.equals("GRN")) {
                            statement
                                    .prepare("SELECT B.FSCL_UNIT_ID, A.DELIV_FSCL_UNIT_ID, B.TRAN_UNIT_ID FROM "
                                            + "GRN"
                                            + " A "
                                            + "INNER JOIN "
                                            + "STB"
                                            + " B ON (A.UNIT_ID = B.UNIT_ID AND A.GRN_NUM = B.STB_NUM)"
                                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.GRN_NUM = :GRN_NUM");
                            statement.setBigDecimal("UNIT_ID", srcDocUnitId3);
                            statement.setString("GRN_NUM", srcDocNum3);
                            rs = statement.executeQuery();
                            rs.next();
                            BigDecimal srcFsclUnitId = rs.getBigDecimal("FSCL_UNIT_ID");
                            BigDecimal tranUnitId2 = rs.getBigDecimal("TRAN_UNIT_ID");
                            rs.close();
                            
                            // A GRN source is repriced whenever its fiscal unit differs from its
                            // transfer unit. PURT prices from the purchase side, and any other
                            // mode from the sales side.
                            if (tranUnitId2 == null || srcFsclUnitId.compareTo(tranUnitId2) != 0) {
                                itacPrice = true;
                                spot = true;
                                pricingMode = spot ? "SP" : "FT";
                                if (delivMode.equals("PURT")) {
                                    pricingSite = "P";
                                    vendeeId = fsclUnitId;
                                    venderId = rcvFsclUnitId;
                                } else {
                                    pricingSite = "S";
                                    venderId = fsclUnitId;
                                    vendeeId = rcvFsclUnitId;
                                }
                            }
                        }
                    }
                    
                    if (itacPrice) {
                        BigDecimal prodClsId = null;
                        SalesPriceHome salesPriceHome = null;
                        PurchasePriceHome purchasePriceHome = null;
        
                        if (pricingSite.equals("S")) {
                            salesPriceHome = WaiterFactory
                                    .getWaiter(SalesPriceHome.class);
                        } else if (pricingSite.equals("P")) {
                            purchasePriceHome = WaiterFactory
                                    .getWaiter(PurchasePriceHome.class);
                        }
        
                        PriceValue p = new PriceValue();
                        VariantHolder priceHolder = new VariantHolder();
                        priceHolder.value = new PriceValue();
        
                        statement
                                .prepare("UPDATE "
                                        + "STB_DTL"
                                        + " "
                                        + "SET UNIT_PRICE = :UNIT_PRICE, DISC_RATE = :DISC_RATE, FNL_PRICE = :FNL_PRICE, TAX_RATE = :TAX_RATE, "
                                        + "VAL = $ROUND$((:FNL_PRICE_2 * QTY), 2), TAX = $ROUND$((:FNL_PRICE_3 * QTY * :TAX_RATE_2 / (1 + :TAX_RATE_3)), 2) "
                                        + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND PROD_ID = :PROD_ID");
        
                        for (int i = 0; i < deliverDetail.recordCount(); i++) {
                            BigDecimal prodClsId2 = deliverDetail.getRecord(i).getField(
                                    "PROD_CLS_ID").getNumber();
                            // The price is fetched once per product class and reused for the
                            // following rows of that class. This relies on deliverDetail being
                            // ordered by PROD_CLS_ID.
                            if (prodClsId == null || !prodClsId2.equals(prodClsId)) {
                                prodClsId = prodClsId2;
                                if (salesPriceHome != null) {
                                    if (!salesPriceHome.get(venderId, vendeeId, pricingMode,
                                        pscType, prodClsId2, priceHolder, messageHolder)) {
                                        throw new Exception(messageHolder.value);
                                    }
                                } else if (purchasePriceHome != null) {
                                    if (!purchasePriceHome.get(vendeeId, venderId, pricingMode,
                                        pscType, prodClsId2, priceHolder, messageHolder)) {
                                        throw new Exception(messageHolder.value);
                                    }
                                } else {
                                    continue;
                                }
                                p = (PriceValue)priceHolder.value;
                            }

                            statement.setBigDecimal("UNIT_PRICE", p.unitPrice);
                            statement.setBigDecimal("DISC_RATE", p.discountRate);
                            statement.setBigDecimal("FNL_PRICE", p.finalPrice);
                            statement.setBigDecimal("FNL_PRICE_2", p.finalPrice);
                            statement.setBigDecimal("FNL_PRICE_3", p.finalPrice);
                            statement.setBigDecimal("TAX_RATE", p.taxRate);
                            statement.setBigDecimal("TAX_RATE_2", p.taxRate);
                            statement.setBigDecimal("TAX_RATE_3", p.taxRate);

                            statement.setBigDecimal("UNIT_ID",unitId);
                            statement.setString("STB_NUM", gdnNum);
                            statement.setBigDecimal("PROD_ID", deliverDetail.getRecord(i)
                                            .getField("PROD_ID").getNumber());

                            statement.executeUpdate();
                        }
                        
                        ResolveHelper resolveHelper = new ResolveHelper();
                        resolveHelper.db = TxUnit.getConnection();
                        resolveHelper.table = "STB_DTL";
                        HashMap keys2 = new HashMap();
                        keys2.put("UNIT_ID", unitId);
                        keys2.put("STB_NUM", gdnNum);
                        resolveHelper.foreignKeyValues = keys2;
                        ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
                                new ResolveHelper.Aggregate(
                                        0, "VAL", "TTL_VAL"),
                                new ResolveHelper.Aggregate(
                                        0, "TAX", "TTL_TAX") };
                        // The header totals are re-aggregated from the repriced lines, and the
                        // local total value follows them.
                        Object[] aggregateData = resolveHelper.aggregate(aggregates, "STB");

                        ttlVal = (BigDecimal)aggregateData[0];
                    }
                }

                BigDecimal customerAccountId = null;
                // A current account is needed only for an effective fiscal sale or purchase with a
                // known counterparty.
                if (effective && (fsclDelivMode.equals("SELL") || fsclDelivMode.equals("PURT")
                        || fsclDelivMode.equals("DIPR") || fsclDelivMode.equals("DISL"))
                        && delivUnitId != null) {
                    //检查客户账号
                    customerAccountId = getCurrentAccountId(fsclUnitId, delivUnitId);
                }
                
                String memoDocType = null;
                BigDecimal memoDocUnitId = null;
                String memoDocNum = null;
                if (srcDocType2 != null && srcDocType2.equals("SLO")) {
                    statement
                            .prepare("SELECT C.SLC_NUM FROM "
                                    + "(SLO"
                                    + " A INNER JOIN "
                                    + "PSO"
                                    + " B ON (A.PSO_NUM = B.PSO_NUM)) "
                                    + "INNER JOIN "
                                    + "SLC"
                                    + " C ON (B.PSC_NUM = C.PSC_NUM) "
                                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.SLO_NUM = :SLO_NUM");
                    statement.setBigDecimal("UNIT_ID", srcDocUnitId);
                    statement.setString("SLO_NUM", srcDocNum);
                    rs = statement.executeQuery();
                    if (rs.next()) {
                        memoDocType = "SLC";
                        memoDocUnitId = srcDocUnitId;
                        memoDocNum = rs.getString("SLC_NUM");
                    }
                    rs.close();
                }
                
                //检查账户修改
                if (customerAccountId != null) {
                    boolean flag = false;
                    BigDecimal fnlMemoUnitId = null;
                    String fnlMemoDocNum = null;
                    // The reward memo is booked against the final sales contract. For a GDN source
                    // that is the contract behind its source SLC or SLO. For an SLO, it is the
                    // SLO's contract. Otherwise it is the source itself.
                    if (srcDocType2 != null) {
                        if (srcDocType2.equals("GDN")) {
                            statement
                                    .prepare("SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM "
                                            + "STB"
                                            + " WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                            statement.setBigDecimal("UNIT_ID", srcDocUnitId);
                            statement.setString("STB_NUM", srcDocNum);
                            rs = statement.executeQuery();
                            
                            String srcDocType3 = null;
                            BigDecimal srcDocUnitId3 = null;
                            String srcDocNum3 = null;

                            if (rs.next()) {
                                srcDocType3 = rs.getString("SRC_DOC_TYPE");
                                srcDocUnitId3 = rs.getBigDecimal("SRC_DOC_UNIT_ID");
                                srcDocNum3 = rs.getString("SRC_DOC_NUM");
                            }
                            rs.close();

                            if (srcDocType3 != null
                                    && (srcDocType3.equals("SLC") || srcDocType3.equals("SLO"))) {
                                flag = true;
                                if (srcDocType3.equals("SLO")) {
                                    statement
                                            .prepare("SELECT C.UNIT_ID, C.SLC_NUM FROM "
                                                    + "(SLO"
                                                    + " A INNER JOIN "
                                                    + "PSO"
                                                    + " B ON (A.PSO_NUM = B.PSO_NUM)) "
                                                    + "INNER JOIN "
                                                    + "SLC"
                                                    + " C ON (B.PSC_NUM = C.PSC_NUM) "
                                                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.SLO_NUM = :SLO_NUM");
                                    statement.setBigDecimal("UNIT_ID", srcDocUnitId3);
                                    statement.setString("SLO_NUM", srcDocNum3);
                                    rs = statement.executeQuery();
                                    if (rs.next()) {
                                        fnlMemoUnitId = rs.getBigDecimal("UNIT_ID");
                                        fnlMemoDocNum = rs.getString("SLC_NUM");
                                    }
                                    rs.close();
                                } else {
                                    fnlMemoUnitId = srcDocUnitId3;
                                    fnlMemoDocNum = srcDocNum3;
                                }
                            }
                        } else if (srcDocType2.equals("SLO")) {
                            fnlMemoUnitId = memoDocUnitId;
                            fnlMemoDocNum = memoDocNum;
                        } else {
                            fnlMemoUnitId = srcDocUnitId;
                            fnlMemoDocNum = srcDocNum;
                        }
                        
                        // A reward is computed automatically only when none is set, manual reward
                        // is off, and the chain leads to a sales contract.
                        if (!isRev && !mnlRwd && ttlRwd == null
                                && (srcDocType2.equals("SLC") || srcDocType2.equals("SLO") || flag)) {
                            String rewardPscIsSpotScope = sysParameter
                                    .getValue("REWARD_PSC_IS_SPOT_RANGE");
                            // An empty REWARD_PSC_IS_SPOT_RANGE allows both spot and non-spot
                            // contracts. Otherwise the parameter must equal the spot flag.
                            if (rewardPscIsSpotScope == null
                                    || rewardPscIsSpotScope.length() == 0
                                    || !(BoolStr.getBoolean(rewardPscIsSpotScope) ^ spot)) {
                                BigDecimal rewardEncashRate = BigDecimal.ZERO;

                                statement
                                        .prepare("SELECT RWD_ENC_RATE FROM " + "PSA"
                                                + " WHERE VENDER_ID = :VENDER_ID AND VENDEE_ID = :VENDEE_ID AND "
                                                + "PSA_CTLR = :PSA_CTLR AND RWD_ENC_RATE IS NOT NULL");
                                statement.setBigDecimal("VENDER_ID", fsclUnitId);
                                statement.setBigDecimal("VENDEE_ID", delivUnitId);
                                statement.setString("PSA_CTLR", "R");
                                rs = statement.executeQuery();
                                // A reward encashment rate from the agreement takes precedence
                                // over the system default. An unparsable default leaves the rate
                                // at zero.
                                if (rs.next())
                                    rewardEncashRate = rs
                                            .getBigDecimal("RWD_ENC_RATE");
                                else {
                                    try {
                                        rewardEncashRate = new BigDecimal(sysParameter
                                                .getValue("REWARD_ENCASH_RATE"));
                                    } catch (Exception e) {
                                    }
                                }
                                rs.close();
                                
                                CurrentAccountHome accountHome = WaiterFactory
                                        .getWaiter(CurrentAccountHome.class);
                                holder.value = new RecordSet();

                                if (!accountHome.get(new Object[] { fsclUnitId, customerAccountId },
                                        holder, messageHolder)) {
                                    throw new Exception(messageHolder.value);
                                }
                                BigDecimal balCrMemo = ((RecordSet) holder.value)
                                        .getRecord(0).getField("CR_MEMO_BAL").getNumber();
                                
                                statement
                                        .prepare("SELECT B.TTL_EXPD_RWD, B.TTL_DELIV_RWD FROM "
                                                + "SLC"
                                                + " A INNER JOIN "
                                                + "PSC"
                                                + " B ON (A.PSC_NUM = B.PSC_NUM) "
                                                + "WHERE A.UNIT_ID = :UNIT_ID AND A.SLC_NUM = :SLC_NUM");

                                statement.setBigDecimal("UNIT_ID", fnlMemoUnitId);
                                statement.setString("SLC_NUM", fnlMemoDocNum);
                                rs = statement.executeQuery();

                                if (rs.next()) {
                                    BigDecimal ttlExpdRwd = rs
                                            .getBigDecimal("TTL_EXPD_RWD");
                                    BigDecimal ttlDelivRwd = rs
                                            .getBigDecimal("TTL_DELIV_RWD");
                                    // Reward still owed on the contract (expected minus delivered,
                                    // with nulls read as zero) enlarges the usable memo balance
                                    // only when it is positive.
                                    BigDecimal ttlRwd2 = (ttlExpdRwd == null ?
                                            BigDecimal.ZERO
                                            : ttlExpdRwd)
                                            .subtract(ttlDelivRwd == null ? BigDecimal.ZERO
                                                    : ttlDelivRwd);
                                    if (ttlRwd2.compareTo(BigDecimal.ZERO) > 0)
                                        balCrMemo = balCrMemo.add(ttlRwd2);
                                }
                                rs.close();

                                ttlRwd = calculateReward(unitId, gdnNum, rewardEncashRate, balCrMemo);
                            }
                        }
                    }

                    // 登记合同积分账户
                    if (ttlRwd != null && ttlRwd.compareTo(BigDecimal.ZERO) != 0
                            && srcDocType2 != null
                            && (srcDocType2.equals("SLC") || srcDocType2.equals("SLO") || flag)) {
                        boolean regActReturn = WaiterFactory
                                .getWaiter(SalesContractHome.class).registerMemoAccount(
                                new Object[] { fnlMemoUnitId, fnlMemoDocNum }, ttlRwd, BigDecimal.ZERO,
                                messageHolder);
                        if (!regActReturn) {
                            throw new Exception(messageHolder.value);
                        }
                    }
                }

                // From here on ttlRwd is never null, because the subtractions below rely on it.
                if (ttlRwd == null) {
                    ttlRwd = BigDecimal.ZERO;
                }

                Object objDocDate = null;

                // With linked source documents, each one gets its own detail set in index order.
                // Without them, one triple of detail, assortment and box sets describes the whole
                // note.
                if (suppDocData.recordCount() > 0) {
                    objDocDate = new Object[suppDocData.recordCount()];
                    statement.prepare("SELECT B.PROD_CLS_ID, A.PROD_ID, B.COLOR_ID, B.SPEC_ID, B.EDITION, "
                        + "C.STK_ADOPTED, A.QTY, A.VAL, A.TAX FROM "
                        + "(("
                        + "STB_DOC_DTL"
                        + " A  INNER JOIN "
                        + "PRODUCT"
                        + " B ON (A.PROD_ID = B.PROD_ID)) "
                        + "INNER JOIN "
                        + "PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = :SRC_DOC_NUM "
                        + "ORDER BY B.PROD_CLS_ID, A.PROD_ID");

                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("STB_NUM", gdnNum);

                    for (int i = 0; i < suppDocData.recordCount(); i++) {
                        String srcDocType3 = suppDocData.getRecord(i)
                                .getField("SRC_DOC_TYPE").getString();
                        BigDecimal srcDocUnitId3 = suppDocData.getRecord(i)
                                .getField("SRC_DOC_UNIT_ID").getNumber();
                        String srcDocNum3 = suppDocData.getRecord(i)
                                .getField("SRC_DOC_NUM").getString();

                        statement.setString("SRC_DOC_TYPE", srcDocType3);
                        statement.setBigDecimal("SRC_DOC_UNIT_ID", srcDocUnitId3);
                        statement.setString("SRC_DOC_NUM", srcDocNum3);

                        RecordSet recordSet = new RecordSet();
                        RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);

                        Object[] sub = (Object[])objDocDate;
                        sub[i] = new RecordSet[] { recordSet };
                    }
                } else {
                    RecordSet deliverDetail2 = new RecordSet();
                    statement.prepare(
                        "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, "
                        + "A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM "
                        + "("
                        + "STB_BXI"
                        + " A INNER JOIN "
                        + "PROD_CLS"
                        + " B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) "
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM "
                        + "ORDER BY A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR");

                    statement.setBigDecimal("UNIT_ID",unitId);
                    statement.setString("STB_NUM", gdnNum);
                    RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                            deliverDetail2);
    
                    RecordSet boxRecordSet2 = new RecordSet();
                    statement.prepare("SELECT BOX_CODE, BOX  FROM "
                            + "STB_BOX"
                            + " WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM ORDER BY BOX_CODE");
                    statement.setBigDecimal("UNIT_ID",unitId);
                    statement.setString("STB_NUM", gdnNum);
                    RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                            boxRecordSet2);
                    
                    objDocDate = new RecordSet[] { deliverDetail, deliverDetail2,	boxRecordSet2 };
                }
                
                //更新关联子单据
                if (!isRev) {
                    if (suppDocData.recordCount() > 0) {
                        for (int i = 0; i < suppDocData.recordCount(); i++) {
                            String srcDocType3 = suppDocData.getRecord(i)
                                    .getField("SRC_DOC_TYPE").getString();
                            BigDecimal srcDocUnitId3 = suppDocData.getRecord(i)
                                    .getField("SRC_DOC_UNIT_ID").getNumber();
                            String srcDocNum3 = suppDocData.getRecord(i).getField(
                                    "SRC_DOC_NUM").getString();
    
                            deliverDoc(srcDocType3, srcDocUnitId3, srcDocNum3,
                                    ((Object[])objDocDate)[i], messageHolder);
                            
                        }
                    } else if (srcDocType2 != null && srcDocUnitId != null && srcDocNum != null
                            && srcDocNum.length() > 0) {
                        deliverDoc(srcDocType2, srcDocUnitId, srcDocNum, objDocDate,messageHolder);
                    }
                }
                
                //检查账簿
                AccountBookHome accountBookHome = WaiterFactory
                        .getWaiter(AccountBookHome.class);
                VariantHolder staticHolder = new VariantHolder();
                
                if (effective && !accountBookHome.precheck(fsclUnitId, fsclDate,
                        staticHolder, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
                
                //计算成本
                if (effective && !((Boolean)staticHolder.value) && stkAdopted) {
                    StockCostingHome costingHome = WaiterFactory.getWaiter(StockCostingHome.class);
                    RecordSet documentTable = new RecordSet();
                    
                    statement
                            .prepare("SELECT B.PROD_CLS_ID, SUM(A.QTY) AS QTY, SUM(A.VAL) AS VAL, SUM(A.TAX) AS TAX, SUM(A.RWD) AS RWD, SUM(A.APP_PRICE * A.QTY) AS APP_VAL, "
                                    + "SUM(A.UNIT_COST - A.UNIT_COST) AS UNIT_COST "
                                    + "FROM "
                                    + "(("
                                    + "STB_DTL"
                                    + " A LEFT OUTER JOIN "
                                    + "PRODUCT"
                                    + " B ON (A.PROD_ID = B.PROD_ID)) "
                                    + "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND C.STK_ADOPTED = :STK_ADOPTED GROUP BY B.PROD_CLS_ID ORDER BY B.PROD_CLS_ID");
                    statement.setBigDecimal("UNIT_ID",unitId);
                    statement.setString("STB_NUM", gdnNum);
                    statement.setString("STK_ADOPTED","T");
                    RecordSetHelper.loadFromResultSet(statement.executeQuery(),documentTable);
                    
                    VariantHolder transferHolder = new VariantHolder();
                    // The transfer flag has three states. It is null when there is no holder,
                    // false when the holder shares the cost group, and true when the stock moves
                    // to another cost group.
                    if (holdenCostGrpId == null) {
                        transferHolder.value = null;
                    } else if (holdenCostGrpId.equals(costGrpId)) {
                        transferHolder.value = false;
                    } else {
                        transferHolder.value = true;
                    }
                    
                    if (!costingHome.instantCalculate(
                            fsclUnitId,
                            costGrpId,
                            drType,
                            fsclDelivMode,
                            documentTable,
                            true,
                            transferHolder,
                            messageHolder)) {
                        throw new Exception(messageHolder.value);
                    }
                    
                    RecordSet instantPriceTable = new RecordSet();
                    
                    statement
                    .prepare("SELECT A.PROD_ID, B.PROD_CLS_ID, A.QTY FROM "
                            + "STB"
                            + "_DTL A INNER JOIN "
                            + "PRODUCT"
                            + " B ON(A.PROD_ID = B.PROD_ID)"
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM ORDER BY B.PROD_CLS_ID");
        
                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("STB_NUM", gdnNum);
        
                    RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                            instantPriceTable);

                    // 回写单位成本
                    int r1 = instantPriceTable.recordCount();
                    int r2 = documentTable.recordCount();
                    int R1 = 0, R2 = 0;
                    
                    // Old costs are cleared first, so lines without a computed unit cost end up
                    // null rather than stale.
                    statement
                    .prepare("UPDATE "
                            + "STB"
                            + "_DTL SET UNIT_COST = NULL, COST = NULL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM "
                            + "AND (UNIT_COST IS NOT NULL OR COST IS NOT NULL)");
                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("STB_NUM", gdnNum);
                    statement.executeUpdate();
                    
                    statement
                            .prepare("UPDATE "
                                    + "STB"
                                    + "_DTL SET UNIT_COST = :UNIT_COST, COST = :COST WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM "
                                    + "AND PROD_ID = :PROD_ID");
                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("STB_NUM", gdnNum);
                    
                    // This is a merge of two lists both sorted by PROD_CLS_ID. Each product line
                    // takes its class's unit cost, and COST equals unit cost times quantity
                    // rounded half-up to two decimals.
                    while (R1 < r1 && R2 < r2) {
                        int match = instantPriceTable.getRecord(R1).getField("PROD_CLS_ID")
                                .getNumber().compareTo(
                                        documentTable.getRecord(R2).getField("PROD_CLS_ID")
                                                .getNumber());
                        if (match < 0) {
                            R1 = R1 + 1;
                        } else if (match == 0) {
                            BigDecimal uc = documentTable.getRecord(R2)
                                    .getField("UNIT_COST").isNull() ? null : documentTable
                                    .getRecord(R2).getField("UNIT_COST").getNumber();
                            if (uc != null) {
                                statement.setBigDecimal("UNIT_COST", uc);
                                statement.setBigDecimal("COST", uc.multiply(instantPriceTable
                                                .getRecord(R1).getField("QTY").getNumber()).setScale(2,RoundingMode.HALF_UP));
    
                                statement.setBigDecimal("PROD_ID", instantPriceTable.getRecord(R1)
                                                .getField("PROD_ID").getNumber());
    
                                statement.executeUpdate();
                            }
    
                            R1 = R1 + 1;
                        } else {
                            R2 = R2 + 1;
                        }
                    }

                    BigDecimal ttlCost = BigDecimal.ZERO;
                    statement.prepare("SELECT SUM(COST) AS TTL_COST FROM "
                            + "STB"
                            + "_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("STB_NUM", gdnNum);
                    rs = statement.executeQuery();
                    if (rs.next())
                        ttlCost = rs.getBigDecimal("TTL_COST");
                    rs.close();

                    statement.prepare("UPDATE "
                            + "STB"
                            + " SET COST_CHG = :COST_CHG, TTL_COST = :TTL_COST WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                    
                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("STB_NUM", gdnNum);
                    statement.setString("COST_CHG", BoolStr.getString((Boolean)transferHolder.value));
                    statement.setBigDecimal("TTL_COST", ttlCost);
                    statement.executeUpdate();
                    
                    // A second costing run books the receipt side into the holder's cost group
                    // when that group differs.
                    if (holdenCostGrpId != null && !holdenCostGrpId.equals(costGrpId)) {
                        transferHolder.value = true;
                        if (!costingHome.instantCalculate(
                                fsclUnitId,
                                holdenCostGrpId,
                                drType,
                                fsclDelivMode,
                                documentTable,
                                false,
                                transferHolder,
                                messageHolder)) {
                            throw new Exception(messageHolder.value);
                        }
                    }
                } else {
                    statement.prepare("UPDATE STB" + "_DTL SET UNIT_COST = NULL, COST = NULL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("STB_NUM", gdnNum);
                    statement.executeUpdate();
                    
                    statement.prepare("UPDATE "
                            + "STB"
                            + " SET COST_CHG = :COST_CHG, TTL_COST = :TTL_COST WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("STB_NUM", gdnNum);
                    statement.setString("COST_CHG", "F");
                    statement.setBigDecimal("TTL_COST", BigDecimal.ZERO);
                    statement.executeUpdate();
                }

                RecordSet[] deliverStbRecordSet = null;
                //更新库存
                if (effective && stkAdopted) {
                    if (deliverStbRecordSet == null)
                        deliverStbRecordSet = loadStbDataSets(unitId, gdnNum);

                    RecordSet recordSet = deliverStbRecordSet[0];
                    RecordSet recordSet2 = deliverStbRecordSet[1];
                    RecordSet recordSet3 = deliverStbRecordSet[2];
                    boolean isSetMark = false;
                    // SILENT_DOC is set only for retail settlement when it was not already set. It
                    // is removed only if this call did not find it present.
                    boolean silentDoc = WaiterFactory.getEnv("SILENT_DOC") != null;
                    if (!silentDoc) {
                        if (cntrNum != null) {
                            if (cntrNum.equals("RT_STL")) {
                                isSetMark = true;
                            }
                        }
                    }
                    
                    try {
                        if (isSetMark)
                            WaiterFactory.registerEnv("SILENT_DOC", "T");
                        if (locAdopted) {
                            if (!boxedStockHome.updateLocation(physWarehId, "GDN",
                                            unitId, gdnNum, fsclDate, recordSet3, true, messageHolder)) {
                                throw new Exception(messageHolder.value);
                            }
                            if (!assortedStockHome.updateLocation(physWarehId, "GDN",
                                            unitId, gdnNum, fsclDate, recordSet2, true, messageHolder)) {
                                throw new Exception(messageHolder.value);
                            }
                            if (!stockHome.updateLocation(physWarehId, "GDN",
                                            unitId, gdnNum, fsclDate, recordSet, true, messageHolder)) {
                                throw new Exception(messageHolder.value);
                            }
                        } else {
                            if (!boxedStockHome.update(physWarehId, "GDN", unitId, gdnNum,
                                            fsclDate, recordSet3, true, messageHolder)) {
                                throw new Exception(messageHolder.value);
                            }
                            if (!assortedStockHome.update(physWarehId, "GDN", unitId,
                                            gdnNum, fsclDate, recordSet2, true, messageHolder)) {
                                throw new Exception(messageHolder.value);
                            }
                            if (!stockHome.update(physWarehId, "GDN", unitId, gdnNum,
                                            fsclDate, recordSet, true, messageHolder)) {
                                throw new Exception(messageHolder.value);
                            }
                        }
                    } finally {
                        if (!silentDoc)
                            WaiterFactory.deregisterEnv("SILENT_DOC");
                    }
                }

                if(effective
                        && holdenWarehId != null){
                    //占单位
                    if(!stockHome.updateHolden(holdenWarehId, "GDN", unitId, gdnNum,fsclDate, deliverDetail, false, messageHolder))
                                    throw new Exception(messageHolder.value);
                }
                
                // 更新账户
                if (customerAccountId != null) {
                    boolean RwdContractMatchingAccount = BoolStr.getBoolean(sysParameter.getValue("REWARD_MEMO_BALANCE_LINK_WHEN_DELIVER"));
                    
                    String ticketMode = "DV";
                    String txTypeId = "";
                    if (cntrNum != null) {
                        if (cntrNum.equals("RT_STL")) {
                            txTypeId = sysParameter.getValue(
                                    "RETAIL_SETTLE_CA_TX_TYPE");
                        }
                    }
                    
                    CurrentAccountBookerHome currentAccountBookerHome = WaiterFactory
                            .getWaiter(CurrentAccountBookerHome.class);
                    // The owner topic is switched to the fiscal unit for booking and always reset
                    // to the note's unit afterwards.
                    try {
                        WaiterFactory.getSession().getContext().registerTopic(
                                "OWNER_ID", fsclUnitId);
                        if(ttlRwd.compareTo(BigDecimal.ZERO) != 0 && RwdContractMatchingAccount)
                            if (!currentAccountBookerHome.updateMemoBalance(
                                    fsclUnitId, customerAccountId, fsclDate, "GDN",
                                    unitId, gdnNum, ticketMode, txTypeId, ttlRwd,
                                    BigDecimal.ZERO, "", messageHolder)) {
                                throw new Exception(messageHolder.value);
                            }
    
                        if (srcDocType2 != null && srcDocUnitId != null && srcDocNum != null) {
                            currentAccountBookerHome.bindDoc(fsclUnitId, customerAccountId,
                                srcDocType2, srcDocUnitId, srcDocNum);
                        }
                        if (memoDocType != null && memoDocUnitId != null && memoDocNum != null) {
                            currentAccountBookerHome.bindDoc(fsclUnitId, customerAccountId,
                                memoDocType, memoDocUnitId, memoDocNum);
                        }
                        // With instant settlement, the amount (value minus reward) is first booked
                        // on the opposite side and then as the normal entry, so the two entries
                        // offset. The document bindings are always undone.
                        try {
                            if (instStl) {
                                if (!currentAccountBookerHome.register(fsclUnitId,
                                                customerAccountId, fsclDate, "GDN", unitId,
                                                gdnNum, ticketMode, txTypeId, BigDecimal.ZERO,ttlVal.subtract(ttlRwd), remarks, messageHolder)) {
                                    throw new Exception(messageHolder.value);
                                }
                            }
                            if (!currentAccountBookerHome.register(fsclUnitId,customerAccountId, fsclDate, "GDN", unitId, gdnNum, ticketMode, txTypeId, ttlVal.subtract(ttlRwd),BigDecimal.ZERO, remarks, messageHolder))
                                throw new Exception(messageHolder.value);
                        } finally {
                            if (memoDocType != null && memoDocUnitId != null && memoDocNum != null) {
                                currentAccountBookerHome.unbindDoc(fsclUnitId, customerAccountId, memoDocType, memoDocUnitId, memoDocNum);
                            }
                            if (srcDocType2 != null && srcDocUnitId != null && srcDocNum != null) {
                                currentAccountBookerHome.unbindDoc(fsclUnitId, customerAccountId, srcDocType2, srcDocUnitId, srcDocNum);
                            }
                        }
                    } finally {
                        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                    }
                }
                
                // 登记开票额度
                if (!isRev && effective && (fsclDelivMode.equals("SELL")
                        || fsclDelivMode.equals("DISL") || fsclDelivMode.equals("RETL"))) {
                    if (!WaiterFactory.getWaiter(InvoiceQuotaHome.class)
                            .register(fsclUnitId, unitId, gdnNum, ttlVal.subtract(ttlRwd), messageHolder)) {
                        throw new Exception(messageHolder.value);
                    }
                }
                
                // 登记核销额度
                if (!isRev && effective && (fsclDelivMode.equals("PURT") || fsclDelivMode.equals("DIPR"))) {
                    if (!WaiterFactory.getWaiter(InvoiceVerificationQuotaHome.class)
                            .register(fsclUnitId, unitId, gdnNum, ttlVal.subtract(ttlRwd).negate(), messageHolder)) {
                        throw new Exception(messageHolder.value);
                    }
                }
                
                // A logical-warehouse delivery becomes a transfer from the physical warehouse to
                // the balance warehouse and back. It is followed by one delivery per logical
                // warehouse, split by product class when the logical warehouse is UNKNOWN_ID.
                if (lgcWarehId != null) {
                    ArrayList batches = new ArrayList();
                    batches.add(new Object[] { "D", "TRAN", physWarehId, unitId, null, null, balWarehId });
                    
                    batches.add(new Object[] { "R", "TRAN", balWarehId, unitId, null, null, physWarehId });
                    
                    if (lgcWarehId.compareTo(Global.UNKNOWN_ID) == 0) {
                        HashMap reference = mapProdClsByLgcWareh(unitId, gdnNum, lwaMode, physWarehId, dfltLgcWarehId);
                        Object lgcWarehIds[] = reference.keySet().toArray();
                        for (int i = 0; i < lgcWarehIds.length; i++) {
                            batches.add(new Object[] { "D", delivMode, lgcWarehIds[i],rcvFsclUnitId, tranUnitId, reference.get(lgcWarehIds[i]), rcvWarehId });
                        }
                    } else {
                        batches.add(new Object[] { "D", delivMode, lgcWarehId,rcvFsclUnitId, tranUnitId, null, rcvWarehId });
                    }
                    createLinkedDocuments(unitId, gdnNum, batches, false);
                }

                // 非逻辑仓库时生成关联单据
                if (lgcWarehId == null && !delivMode.equals("CMSL") && !delivMode.equals("CDPR")) {
                    String op1 = (fsclDelivMode.equals("PURT") || fsclDelivMode.equals("DIPR")) ? "PURT" : "SELL";
                    String op2 = (fsclDelivMode.equals("PURT") || fsclDelivMode.equals("DIPR")) ? "SLRT" : "PURC";
                    ArrayList listValue = new ArrayList();
                    
                    // An intra or cross delivery is rebuilt as a sale from the warehouse to the
                    // intermediate unit, a purchase by the fiscal unit, and an onward delivery to
                    // the receiver. That onward delivery is a transfer when the intermediate unit
                    // already is the receiver.
                    if (intra || cross) {
                        listValue.add(new Object[] { "D", op1, physWarehId, intra ? unitId : srcDocUnitId, null });
                        listValue.add(new Object[] { "R", op2, intra ? unitId : srcDocUnitId, fsclUnitId, null });
                        
                        listValue.add(new Object[] { "D", rcvFsclUnitId == null ? op1 : ((intra ? unitId : srcDocUnitId).compareTo(rcvFsclUnitId) == 0 ? "TRAN" : op1), intra ? unitId : srcDocUnitId, rcvFsclUnitId, tranUnitId });
                    }
                    
                    // 流向物流中转站
                    if (tranUnitId != null) {
                        SysDomainHome sysDomainHome = WaiterFactory.getWaiter(SysDomainHome.class);

                        // Stock flows through the transfer unit only when the transfer unit is in
                        // the system domain and the receiver is not.
                        if (sysDomainHome.get(tranUnitId, null, messageHolder)
                                && !sysDomainHome.get(rcvUnitId, null, messageHolder)) {
                            listValue.add(new Object[] { "R", op2, tranUnitId, intra ? unitId : (cross ? srcDocUnitId : fsclUnitId),null });
                            
                            listValue.add(new Object[] { "D", op1, tranUnitId, rcvFsclUnitId, null });
                        }
                    }
                    if (listValue.size() > 0)
                        createLinkedDocuments(unitId, gdnNum, listValue, false);
                }
                
                // 生成委托代销收货单
                if (effective
                        && (delivMode.equals("CMSL") || delivMode.equals("CDPR"))) {
                    Object[] keyObject = new Object[] { commisUnitId, fsclUnitId };
                    holder.value = new RecordSet();
                    if (delivMode.equals("CMSL")) {
                        CommissionWarehouseHome commissionWarehouseHome = WaiterFactory
                                .getWaiter(CommissionWarehouseHome.class);
                        if (!commissionWarehouseHome.getByVendee(keyObject,
                                holder, messageHolder)) {
                            throw new Exception(messageHolder.value);
                        }
                    } else {
                        CommissionedWarehouseHome commissionedWarehouseHome = WaiterFactory
                                .getWaiter(CommissionedWarehouseHome.class);
                        if (!commissionedWarehouseHome.getByVender(keyObject,
                                holder, messageHolder)) {
                            throw new Exception(messageHolder.value);
                        }
                    }

                    BigDecimal cmupWarehId = ((RecordSet)holder.value)
                            .getRecord(0).getField("WAREH_ID").getNumber();

                    createReceiptFromNote(unitId, gdnNum, cmupWarehId, false);
                }
                
                if (!isRev) {
                    // 实发与应发不一致时登记差异事件
                    statement.prepare(
                        "SELECT COUNT(*) AS CNT FROM "
                        + "STB_DTL"
                        + " A WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.EXPD_QTY <> A.QTY");
                    statement.setBigDecimal("UNIT_ID",unitId);
                    statement.setString("STB_NUM", gdnNum);
                    rs = statement.executeQuery();
                    if (rs.next() && rs.getInt("CNT") > 0) {
                        rs.close();
                        if (!WaiterFactory.getWaiter(DdfEventHome.class).register(keys, messageHolder)) throw new Exception(messageHolder.value);
                    } else rs.close();
                }
                
                // 为系统内收货单位生成特殊收货单
                boolean reversing = BoolStr.getBoolean((String) WaiterFactory.getEnv("REVERSING"));
                // An automatic receipt is created only for a non-reversal, not-reversing delivery
                // with no source document or an SDO source, to a receiver inside the system
                // domain.
                if (!isRev && !reversing && (srcDocType2 == null || srcDocType2.equals("SDO")) && rcvUnitId != null
                        && WaiterFactory.getWaiter(SysDomainHome.class).get(rcvUnitId, null, messageHolder)) {
                    SpecialReceiptOrderHome srccHome = WaiterFactory.getWaiter(SpecialReceiptOrderHome.class);

                    VariantHolder vh = new VariantHolder();
                    vh.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet() };
                    if (!srccHome.getStructure(vh, messageHolder))
                        throw new Exception(messageHolder.value);
                    RecordSet stbRs = ((RecordSet[]) vh.value)[0];
                    RecordSet stbDtlRs = ((RecordSet[]) vh.value)[1];
                    RecordSet stbBxiRs = ((RecordSet[]) vh.value)[2];
                    HashMap hashMap = new HashMap();

                    String rcvMode = "OTHR";
                    Record r1 = stbRs.append();
                    r1.getField("UNIT_ID").setNumber(rcvUnitId);
                    r1.getField("RCV_WAREH_ID").setNumber(rcvWarehId);
                    if (delivMode.equals("DISL"))
                        rcvMode = "DIPU";
                    else if (delivMode.equals("DIPR"))
                        rcvMode = "DISR";
                    r1.getField("RCV_MODE").setString(rcvMode);
                    r1.getField("DELIV_UNIT_ID").setNumber(unitId);
                    r1.getField("DELIV_WAREH_ID").setNumber(physWarehId);
                    r1.getField("MULTI_IMPL").setString("F");
                    r1.getField("REL_DOC_TYPE").setString("GDN");
                    r1.getField("REL_DOC_UNIT_ID").setNumber(unitId);
                    r1.getField("REL_DOC_NUM").setString(gdnNum);
                    r1.getField("BXI_ENABLED").setString(BoolStr.getString(bxiEnable));
                    r1.post();

                    RecordSet sDtlRs = new RecordSet();
                    statement.prepare("SELECT PROD_ID, LINE_NUM, ROW_NUM, UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE, QTY, VAL, TAX, REMARKS FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND QTY <> 0");
                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("STB_NUM", gdnNum);
                    RecordSetHelper.loadFromResultSet(statement.executeQuery(), sDtlRs);

                    for (int i = 0; i < sDtlRs.recordCount(); i++) {
                        Record r2 = stbDtlRs.append();
                        r2.copyFrom(sDtlRs.getRecord(i), hashMap);
                        r2.post();
                    }

                    RecordSet sBxiRs = new RecordSet();
                    statement.prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, LINE_NUM, SAT_ID, UNIT_QTY, BOX, REMARKS FROM STB_BXI WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND BOX <> 0");
                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("STB_NUM", gdnNum);
                    RecordSetHelper.loadFromResultSet(statement.executeQuery(), sBxiRs);
                    statement.close();

                    for (int i = 0; i < sBxiRs.recordCount(); i++) {
                        Record r2 = stbBxiRs.append();
                        r2.copyFrom(sBxiRs.getRecord(i), hashMap);
                        r2.post();
                    }

                    DeltaRecordSet[] mh3 = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet() };

                    RecordSetHelper.saveToDeltaRecordSet(stbRs, mh3[0]);

                    RecordSetHelper.saveToDeltaRecordSet(stbDtlRs, mh3[1]);

                    RecordSetHelper.saveToDeltaRecordSet(stbBxiRs, mh3[2]);

                    VariantHolder vh1 = new VariantHolder();
                    VariantHolder vh2 = new VariantHolder();
                    // The passkey is revoked afterwards only if this call granted it, so a
                    // caller's existing passkey survives.
                    boolean keyHeader = sysUserPaHome.hasPasskey();
                    try {
                        sysUserPaHome.grantPasskey();
                        if (!srccHome.add(null, mh3, vh2, vh1, messageHolder)) {
                            throw new Exception(messageHolder.value);
                        }
                        if (!srccHome.confirm(vh2.value, null, messageHolder)) {
                            throw new Exception(messageHolder.value);
                        }
                        if (!srccHome.check(vh2.value, null, messageHolder)) {
                            throw new Exception(messageHolder.value);
                        }
                    } finally {
                        if (!keyHeader) {
                            sysUserPaHome.revokePasskey();
                        }
                    }
                }
                
                //执行上游单据
                if (!isRev) {
                    if (suppDocData.recordCount() > 0) {
                        for (int i = 0; i < suppDocData.recordCount(); i++) {
                            String sourceDocType = suppDocData.getRecord(i).getField("SRC_DOC_TYPE").getString();
                            BigDecimal sourceDocUnitId = suppDocData.getRecord(i).getField("SRC_DOC_UNIT_ID").getNumber();
                            String sourceDocNum = suppDocData.getRecord(i).getField("SRC_DOC_NUM").getString();
                            
                            if (sourceDocType.trim().equals("*")
                                    || !DocDeliverableEx.class.isAssignableFrom(
                                            Class.forName(DocIntf.getHome(sourceDocType))))
                                continue;
                            
                            postDocDeliver(sourceDocType, sourceDocUnitId, sourceDocNum, ((Object[])objDocDate)[i], messageHolder);
                        }
                    } else if (srcDocType2 != null && srcDocUnitId != null && srcDocNum != null && srcDocNum.length() > 0) {
                        if (srcDocType2.trim().equals("*")
                                || !DocDeliverableEx.class.isAssignableFrom(Class
                                        .forName(DocIntf.getHome(srcDocType2)))) {
                        } else {
                            postDocDeliver(srcDocType2, srcDocUnitId, srcDocNum,objDocDate, messageHolder);
                        }
                    }
                }
                
                WedgeManager.run(GoodsDeliveryNoteWaiter.class.getName()+".deliver", keys);
                
                WaiterFactory.getWaiter(SysMessageHome.class).broadcast("GOODS_DELIVERY_NOTE_DELIVERED", unitId, physWarehId, new Object[] { gdnNum }, "UNIT_ID=" + unitId + ";GDN_NUM=" + gdnNum);
                Object[] messageParams = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), gdnNum };
                WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,"GOODS_DELIVERY_NOTE_DELIVER", messageParams);
            }
            
            //生成收发货任务
            if (taskCache != null && taskCache.size() > 0) {
                boolean keyHeader = sysUserPaHome.hasPasskey();
                BigDecimal userId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
                try {
                    sysUserPaHome.grantPasskey();
                    // Queued tasks are drained first in, first out, each under its own owner. The
                    // original owner topic is restored even on failure.
                    while (taskCache.size() > 0) {
                        Object[] arguments = taskCache.get(0);
                        taskCache.remove(0);
                        BigDecimal ownerId = (BigDecimal)arguments[0];
                        String pointType = (String)arguments[1];
                        String sourceDocType2 = (String)arguments[2];
                        BigDecimal sourceDocUnitId2 = (BigDecimal)arguments[3];
                        String sourceDocNum3 = (String)arguments[4];
                        HashMap argMap = (HashMap)arguments[5];

                        WaiterFactory.getSession().getContext().registerTopic(
                                "OWNER_ID", ownerId);

                        if (pointType.equals("D")) {
                            if (!WaiterFactory.getWaiter(
                                    GoodsDeliveryTaskHome.class).generate(
                                    sourceDocType2,
                                    sourceDocUnitId2,
                                    sourceDocNum3,
                                    argMap,
                                    new VariantHolder<Object>(),
                                    messageHolder)) {
                                throw new Exception(messageHolder
                                        .value);
                            }
                        } else {
                            if (!WaiterFactory.getWaiter(
                                    GoodsReceivingTaskHome.class).generate(sourceDocType2,sourceDocUnitId2, sourceDocNum3,argMap,new VariantHolder<Object>(),messageHolder)) {
                                throw new Exception(messageHolder.value);
                            }
                        }
                    }
                } finally {
                    if (!keyHeader)
                        sysUserPaHome.revokePasskey();

                    WaiterFactory.getSession().getContext().registerTopic(
                            "OWNER_ID", userId);
                }
            }
            statement.close();
            // With no result holder the call just reports success. Otherwise it returns the
            // reloaded note.
            return (resultHolder == null) ? true : WaiterFactory
                    .getWaiter(GoodsDeliveryNoteHome.class).get(keys,
                            resultHolder, messageHolder);
        } catch (Exception e) {
            // Any failure marks the whole transaction for rollback, including nested child
            // deliveries, and reports it through messageHolder.
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();
            return false;
        } finally {
            if (taskCache != null) {
                WaiterFactory.deregisterEnv(key);
            }
        }
    }

    /**
     * Completes fetching of a goods delivery note. The key is an Object[] of {unit id, note number}.
     * It returns false with the message in error and the transaction marked for rollback on any
     * failure. When holder is null it returns true without reloading the note.
     */
    public boolean fetch(Object key, VariantHolder<Object> holder, VariantHolder<String> error) {
        try {
            BigDecimal unitId = (BigDecimal)((Object [])key)[0];
            String gdnNum = (String)((Object [])key)[1];
            Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
            // update status

            ns.prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS, FTCHR_ID = :FTCHR_ID, FTCH_FIN_TIME = :FTCH_FIN_TIME"
                    + "\tWHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS"
                    + " AND EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM"
                    + " AND SUSPENDED = 'F' AND CANCELLED = 'F')");
            // The PROGRESS = 'FI' condition lets only one fetch win. A second concurrent or repeated
            // call finds the note already at 'FD' and updates nothing.
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("GDN_NUM", gdnNum);
            ns.setString("PROGRESS", "FI");
            ns.setString("NEW_PROGRESS", "FD");
            // The fetcher is the user of the current session, not a caller-supplied id.
            ns.setBigDecimal("FTCHR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            ns.setTimestamp("FTCH_FIN_TIME", new Timestamp(now.getTime()));

            // Zero rows means the note is not at 'FI', does not exist, or its STB row is suspended or
            // cancelled. All of these are reported as "cannot fetch".
            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_ACTION"),
                        DataModel.getDefault().getCaption("GDN"),
                        gdnNum,
                        DataModel.getDefault().getCaption("FETCH")));
            }

            //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
            // validate fetching

            VariantHolder fetchingInfo = new VariantHolder();
            VariantHolder valid = new VariantHolder();
            VariantHolder rsHolder = new VariantHolder();
            // validateFetch fills these three result sets. Only its verdict in valid is used here.
            rsHolder.value = new RecordSet[3];

            // The status change above already happened inside this transaction, so validation runs
            // against the 'FD' state. Any failure from here on rolls it back.
            if (!WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class).validateFetch(key, fetchingInfo, valid, rsHolder, error)) {
                throw new Exception(error.value);
            }

            // Validation ran successfully but found a mismatch between expected and fetched goods, so
            // the fetch is refused.
            if (!((Boolean)valid.value).booleanValue()) {
                throw new IllogicException(MessageFormat.format(
                        bundle.getString("MSG_FETCH_DIFFERENCE"), gdnNum));
            }

            //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
            // fetch

            // delivering
            ns.prepare("SELECT A.WAREH_ID, A.BXI_ENABLED, A.BOX_REQD, A.BOX_SCHD, A.LOC_ID, B.LOC_ADOPTED, B.AST_ADOPTED, B.BST_ADOPTED, B.UID_ADOPTED, B.BOX_UID_REQD, B.PICK_UID_REQD, B.RCK_UID_REQD, C.PICK_REQD, C.RCK_REQD, C.DELIV_MODE, C.RCV_UNIT_ID, A.CLN_AREA_ID "
                    + "FROM ((STB A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) INNER JOIN GDN C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.GDN_NUM)) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("STB_NUM", gdnNum);

            ResultSet stbRs = ns.executeQuery();
            // The result of next() is not checked. The update above already required a matching STB row,
            // so one is expected here.
            stbRs.next();
            String delivMode = stbRs.getString("DELIV_MODE");
            BigDecimal rcvUnitId = stbRs.getBigDecimal("RCV_UNIT_ID");
            BigDecimal warehId = stbRs.getBigDecimal("WAREH_ID");
            boolean rckReqd = BoolStr.getBoolean(stbRs.getString("RCK_REQD"));
            boolean pickReqd = BoolStr.getBoolean(stbRs.getString("PICK_REQD"));
            boolean boxReqd = BoolStr.getBoolean(stbRs.getString("BOX_REQD"));
            boolean boxSchd = BoolStr.getBoolean(stbRs.getString("BOX_SCHD"));
            boolean locAdopted = BoolStr.getBoolean(stbRs.getString("LOC_ADOPTED"));
            BigDecimal locId = stbRs.getBigDecimal("LOC_ID");
            boolean uidAdopted = BoolStr.getBoolean(stbRs.getString("UID_ADOPTED"));
            boolean pickUidReqd = BoolStr.getBoolean(stbRs.getString("PICK_UID_REQD"));
            boolean rckUidReqd = BoolStr.getBoolean(stbRs.getString("RCK_UID_REQD"));
            boolean boxUidReqd = BoolStr.getBoolean(stbRs.getString("BOX_UID_REQD"));
            BigDecimal clnAreaId = stbRs.getBigDecimal("CLN_AREA_ID");

            stbRs.close();
            ns.close();

            // user permission
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(
                    null, "GOODS_DELIVERY_NOTE_FETCH", warehId, error)) {
                throw new Exception(error.value);
            }

            // When the warehouse adopts locations, a delivery location is mandatory. Otherwise every
            // later step uses the global id as the location.
            if (locAdopted) {
                if (locId == null) {
                    throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_ITEM_HAS_NOT_BEEN_SET"),
                                                                                                                    DataModel.getDefault().getCaption("DELIV_LOC")));
                }
            }
            else {
                locId = Global.GLOBAL_ID;
            }

            // picking note
            if (pickReqd) {
                // The picking, checking and box-note steps must finish before the box, ingredient and
                // detail queries below read their rows.
                if (!WaiterFactory.getWaiter(PickingNoteHome.class).executeByGdn(unitId, gdnNum, error)) {
                    throw new Exception(error.value);
                }
            }

            // check report
            if (rckReqd) {
                if (!WaiterFactory.getWaiter(CheckingReportHome.class).executeByGdn(unitId, gdnNum, error)) {
                    throw new Exception(error.value);
                }
            }

            // package bill
            if (boxReqd && !boxSchd) {
                // A box note is produced here only when boxes are required but not scheduled. Scheduled
                // boxing is assumed to exist already.
                if (!WaiterFactory.getWaiter(BoxNoteHome.class).packByRelDoc("GDN", unitId, gdnNum, error)) {
                    throw new Exception(error.value);
                }
            }

            // box
            String querySql = "";

            // The source of the actual figures follows a fixed priority: the checking report if
            // required, else the box note, else the picking note. The same priority is repeated for
            // ingredients, details and UIDs below, so keep all four branches consistent.
            if (rckReqd) {
                querySql = "SELECT B.BOX_CODE, 1 AS BOX FROM (CKR A INNER JOIN CKR_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.CKR_NUM = B.CKR_NUM)) " +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :STB_NUM ";
            }
            else if (boxReqd && !boxSchd) {
                // Every box from the box note counts as one box. Picking notes supply the actual box count
                // instead.
                querySql = "SELECT A.BOX_CODE, 1 AS BOX FROM BXN A WHERE A.REL_DOC_TYPE = 'GDN" +
                        "' AND A.REL_DOC_UNIT_ID = :UNIT_ID AND A.REL_DOC_NUM = :STB_NUM AND A.CANCELLED = '" +
                        "F" + "' ";
            }
            else {
                querySql = "SELECT B.BOX_CODE, B.ACT_BOX AS BOX FROM (PKN A INNER JOIN PKN_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM)) " +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :STB_NUM ";
            }

            ns.prepare(querySql);
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("STB_NUM", gdnNum);

            RecordSet boxRs = new RecordSet();
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), boxRs);

            // All existing box lines are zeroed rather than deleted. Boxes no longer delivered stay with
            // BOX 0, and their EXPD_BOX values survive.
            ns.prepare("UPDATE STB_BOX SET BOX = 0 WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("STB_NUM", gdnNum);
            ns.executeUpdate();

            int lineNum = 0;

            // New lines are numbered after the current maximum. On an empty table MAX returns NULL, and
            // getInt reads that as 0, so numbering starts at 1.
            ns.prepare("SELECT MAX(LINE_NUM) AS MAX_LINE_NUM FROM STB_BOX WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("STB_NUM", gdnNum);

            ResultSet mRs = ns.executeQuery();

            if (mRs.next()) {
                lineNum = mRs.getInt("MAX_LINE_NUM");
            }

            mRs.close();

            // Each source box first updates its existing line. A new line is inserted only when no row
            // matched (update count 0).
            ns.prepare("UPDATE STB_BOX SET BOX = :BOX WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND BOX_CODE = :BOX_CODE");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("STB_NUM", gdnNum);

            NamedStatement insertNs = new NamedStatement(TxUnit.getConnection());

            insertNs.prepare(
                    "INSERT INTO STB_BOX ("
                    + "UNIT_ID, "
                    + "STB_NUM, "
                    + "BOX_CODE, "
                    + "LINE_NUM, "
                    + "EXPD_BOX, "
                    + "BOX) VALUES ("
                    + ":UNIT_ID, "
                    + ":STB_NUM, "
                    + ":BOX_CODE, "
                    + ":LINE_NUM, "
                    + "0, "
                    + ":BOX)");

            insertNs.setBigDecimal("UNIT_ID", unitId);
            insertNs.setString("STB_NUM", gdnNum);

            // Inserted boxes get EXPD_BOX 0, since they were not on the expected list.
            for (int i = 0; i < boxRs.recordCount(); i++) {
                Record rec = boxRs.getRecord(i);

                ns.setString("BOX_CODE", rec.getField("BOX_CODE").getString());
                ns.setBigDecimal("BOX", rec.getField("BOX").getNumber());

                if (ns.executeUpdate() == 0) {
                    insertNs.setString("BOX_CODE", rec.getField("BOX_CODE").getString());
                    insertNs.setBigDecimal("BOX", rec.getField("BOX").getNumber());
                    insertNs.setBigDecimal("LINE_NUM", new BigDecimal(++lineNum));
                    insertNs.executeUpdate();
                }
            }

            // box by ingredients
            if (rckReqd) {
                // Ingredient rows are grouped by product class, colour, edition and EGN_STR. SAT_ID and
                // UNIT_QTY take the MIN within the group. Groups netting to zero are dropped.
                querySql = "SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, MIN(B.SAT_ID) AS SAT_ID, MIN(B.UNIT_QTY) AS UNIT_QTY, SUM(B.BOX) AS BOX "
                        + "FROM (CKR A INNER JOIN CKR_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.CKR_NUM = B.CKR_NUM)) "
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :STB_NUM "
                        + "GROUP BY B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR "
                        + "HAVING SUM(B.BOX) <> 0";
            }
            else if (boxReqd && !boxSchd) {
                // Only boxes with BXI_ENABLED 'T' are taken here, and each box row counts as one.
                querySql = "SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, MIN(B.SAT_ID) AS SAT_ID, MIN(B.TTL_QTY) AS UNIT_QTY, SUM(1) AS BOX "
                        + "FROM (BXN A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE))"
                        + "WHERE A.REL_DOC_TYPE = 'GDN' AND A.REL_DOC_UNIT_ID = :UNIT_ID " +
                        "AND A.REL_DOC_NUM = :STB_NUM AND B.BXI_ENABLED = '" +
                        "T" + "' AND A.CANCELLED = '" + "F" + "' "
                        + "GROUP BY B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR ";
            }
            else {
                querySql = "SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, MIN(B.SAT_ID) AS SAT_ID, MIN(B.UNIT_QTY) AS UNIT_QTY, SUM(B.ACT_BOX) AS BOX "
                        + "FROM (PKN A INNER JOIN PKN_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM)) "
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :STB_NUM "
                        + "GROUP BY B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR "
                                + "HAVING SUM(B.ACT_BOX) <> 0";
            }

            ns.prepare(querySql);
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("STB_NUM", gdnNum);

            RecordSet bxiRs = new RecordSet();
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), bxiRs);

            // Ingredient lines are zeroed before being refilled, so absent groups end at 0 rather than
            // disappearing.
            ns.prepare("UPDATE STB_BXI SET BOX = 0 WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("STB_NUM", gdnNum);
            ns.executeUpdate();

            lineNum = 0;

            ns.prepare("SELECT MAX(LINE_NUM) AS MAX_LINE_NUM FROM STB_BXI WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("STB_NUM", gdnNum);

            mRs = ns.executeQuery();

            if (mRs.next()) {
                lineNum = mRs.getInt("MAX_LINE_NUM");
            }

            mRs.close();
            ns.close();

            // Unlike the box lines, BOX is added onto the zeroed value, not assigned.
            ns.prepare("UPDATE STB_BXI SET BOX = BOX + :BOX "
                                 + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND PROD_CLS_ID = :PROD_CLS_ID AND "
                                 + "COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR");

            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("STB_NUM", gdnNum);

            insertNs.prepare(
                    "INSERT INTO STB_BXI ("
                    + "UNIT_ID, "
                    + "STB_NUM, "
                    + "PROD_CLS_ID, "
                    + "COLOR_ID, "
                    + "EDITION, "
                    + "EGN_STR, "
                    + "LINE_NUM, "
                    + "SAT_ID, "
                    + "UNIT_QTY, "
                    + "EXPD_BOX, "
                    + "BOX) VALUES ("
                    + ":UNIT_ID, "
                    + ":STB_NUM, "
                    + ":PROD_CLS_ID, "
                    + ":COLOR_ID, "
                    + ":EDITION, "
                    + ":EGN_STR, "
                    + ":LINE_NUM, "
                    + ":SAT_ID, "
                    + ":UNIT_QTY, "
                    + "0, "
                    + ":BOX)");

            insertNs.setBigDecimal("UNIT_ID", unitId);
            insertNs.setString("STB_NUM", gdnNum);

            for (int i = 0; i < bxiRs.recordCount(); i++) {
                Record rec = bxiRs.getRecord(i);

                ns.setBigDecimal("PROD_CLS_ID", rec.getField("PROD_CLS_ID").getNumber());
                ns.setBigDecimal("COLOR_ID", rec.getField("COLOR_ID").getNumber());
                ns.setString("EDITION", rec.getField("EDITION").getString());
                ns.setString("EGN_STR", rec.getField("EGN_STR").getString());
                ns.setBigDecimal("BOX", rec.getField("BOX").getNumber());

                if (ns.executeUpdate() == 0) {
                    insertNs.setBigDecimal("PROD_CLS_ID", rec.getField("PROD_CLS_ID").getNumber());
                    insertNs.setBigDecimal("COLOR_ID", rec.getField("COLOR_ID").getNumber());
                    insertNs.setString("EDITION", rec.getField("EDITION").getString());
                    insertNs.setString("EGN_STR", rec.getField("EGN_STR").getString());
                    insertNs.setBigDecimal("LINE_NUM", new BigDecimal(++lineNum));
                    insertNs.setBigDecimal("SAT_ID", rec.getField("SAT_ID").getNumber());
                    insertNs.setBigDecimal("UNIT_QTY", rec.getField("UNIT_QTY").getNumber());
                    insertNs.setBigDecimal("BOX", rec.getField("BOX").getNumber());
                    insertNs.executeUpdate();
                }
            }

            // Total boxes = ingredient boxes from STB_BXI plus boxes with BXI_ENABLED 'F'. Boxes flagged
            // 'T' are already counted through STB_BXI, so they are left out here. For example, 4
            // ingredient boxes plus 3 plain boxes gives TTL_BOX 7.
            ns.prepare("SELECT $IIF$(SUM(BOX) IS NULL, 0, SUM(BOX)) AS TTL_BOX "
                    + "FROM STB_BXI WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("STB_NUM", gdnNum);

            ResultSet bRs = ns.executeQuery();
            BigDecimal ttlBox = BigDecimal.ZERO;

            if (bRs.next()) {
                ttlBox = bRs.getBigDecimal("TTL_BOX");
            }

            bRs.close();

            // $IIF$ turns an empty sum into 0, so add() below never receives null.
            ns.prepare("SELECT $IIF$(SUM(A.BOX) IS NULL, 0, SUM(A.BOX)) AS TTL_BOX "
                    + "FROM STB_BOX A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)"
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND B.BXI_ENABLED = :BXI_ENABLED ");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("STB_NUM", gdnNum);
            ns.setString("BXI_ENABLED", "F");

            bRs = ns.executeQuery();

            if (bRs.next()) {
                ttlBox = ttlBox.add(bRs.getBigDecimal("TTL_BOX"));
            }

            bRs.close();

            ns.prepare("UPDATE STB SET TTL_BOX = :TTL_BOX WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("STB_NUM", gdnNum);
            ns.setBigDecimal("TTL_BOX", ttlBox);
            ns.executeUpdate();

            // details
            if (rckReqd) {
                querySql = "SELECT C.PROD_CLS_ID, B.PROD_ID, SUM(B.QTY) AS QTY FROM ((CKR A INNER JOIN CKR_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.CKR_NUM = B.CKR_NUM)) "
                + "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
                + "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :STB_NUM "
                + "GROUP BY C.PROD_CLS_ID, B.PROD_ID "
                + "HAVING SUM(B.QTY) <> 0";
            }
            else if (boxReqd && !boxSchd) {
                // This is the only detail query that has a :DOC_TYPE parameter. The condition at 410 must
                // match this branch choice.
                querySql = "SELECT C.PROD_CLS_ID, B.PROD_ID, SUM(B.QTY) AS QTY FROM ((BXN A INNER JOIN BOX_DTL B ON (A.BOX_CODE = B.BOX_CODE)) "
                + "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
                + "WHERE A.REL_DOC_TYPE = :DOC_TYPE AND A.REL_DOC_UNIT_ID = :UNIT_ID AND A.REL_DOC_NUM = :STB_NUM AND A.CANCELLED = 'F' "
                + "GROUP BY C.PROD_CLS_ID, B.PROD_ID "
                + "HAVING SUM(B.QTY) <> 0";
            }
            else {
                querySql = "SELECT C.PROD_CLS_ID, B.PROD_ID, SUM(B.ACT_QTY) AS QTY FROM ((PKN A INNER JOIN PKN_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM)) "
                + "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
                + "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :STB_NUM "
                + "GROUP BY C.PROD_CLS_ID, B.PROD_ID "
                + "HAVING SUM(B.ACT_QTY) <> 0";
            }

            ns.prepare(querySql);

            if (!rckReqd && boxReqd && !boxSchd) {
                ns.setString("DOC_TYPE", "GDN");
            }

            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("STB_NUM", gdnNum);

            RecordSet dtlRs = new RecordSet();
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), dtlRs);

            // Detail lines are zeroed, values included, so products no longer delivered keep their
            // prices but carry no quantity.
            ns.prepare("UPDATE STB_DTL SET QTY = 0, VAL = 0, TAX = 0, MKV = 0, COST = 0 WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("STB_NUM", gdnNum);
            ns.executeUpdate();

            lineNum = 0;

            ns.prepare("SELECT MAX(LINE_NUM) AS MAX_LINE_NUM FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("STB_NUM", gdnNum);

            mRs = ns.executeQuery();

            if (mRs.next()) {
                lineNum = mRs.getInt("MAX_LINE_NUM");
            }

            mRs.close();

            // The same quantity is bound under five names, one for each placeholder. Amounts are rounded
            // to 2 decimals. TAX is the tax part of a tax-inclusive value: for quantity 2, price 113 and
            // rate 0.13, that is 2*113*0.13/1.13 = 26.00.
            ns.prepare("UPDATE STB_DTL SET "
                    + "QTY = :QTY_1, "
                    + "VAL = $ROUND$((:QTY_2 * FNL_PRICE),2), "
                    + "TAX = $ROUND$((:QTY_3 * FNL_PRICE * TAX_RATE / (1 + TAX_RATE)),2), "
                    + "MKV = $ROUND$((:QTY_4 * MK_UNIT_PRICE),2), "
                    + "COST = $ROUND$((:QTY_5 * UNIT_COST),2) "
                    + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND PROD_ID = :PROD_ID");

            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("STB_NUM", gdnNum);

            insertNs.prepare(
                    "INSERT INTO STB_DTL ("
                    + "UNIT_ID, "
                    + "STB_NUM, "
                    + "PROD_ID, "
                    + "LINE_NUM, "
                    + "UNIT_PRICE, "
                    + "DISC_RATE, "
                    + "FNL_PRICE, "
                    + "TAX_RATE, "
                    + "EXPD_QTY, "
                    + "QTY, "
                    + "VAL, "
                    + "TAX) VALUES ("
                    + ":UNIT_ID, "
                    + ":STB_NUM, "
                    + ":PROD_ID, "
                    + ":LINE_NUM, "
                    + ":UNIT_PRICE, "
                    + ":DISC_RATE, "
                    + ":FNL_PRICE, "
                    + "0, "
                    + "0, "
                    + ":QTY, "
                    + ":VAL, "
                    + "0)");

            insertNs.setBigDecimal("UNIT_ID", unitId);
            insertNs.setString("STB_NUM", gdnNum);

            // One PriceValue is reused across rows. A price is looked up only when the product class
            // differs from the last one looked up; otherwise the previous price is applied again.
            PriceValue priceValue = new PriceValue();

            for (int i = 0; i < dtlRs.recordCount(); i++) {
                Record rec = dtlRs.getRecord(i);

                ns.setBigDecimal("PROD_ID", rec.getField("PROD_ID").getNumber());
                ns.setBigDecimal("QTY_1", rec.getField("QTY").getNumber());
                ns.setBigDecimal("QTY_2", rec.getField("QTY").getNumber());
                ns.setBigDecimal("QTY_3", rec.getField("QTY").getNumber());
                ns.setBigDecimal("QTY_4", rec.getField("QTY").getNumber());
                ns.setBigDecimal("QTY_5", rec.getField("QTY").getNumber());

                if (ns.executeUpdate() == 0) {
                    VariantHolder priceHolder = null;
                    BigDecimal prodClsId = rec.getField("PROD_CLS_ID").getNumber();

                    // Only new products that failed the update reach this point, so existing lines keep
                    // their stored prices.
                    if (!prodClsId.equals(priceValue.prodClsId)) {
                        priceHolder = new VariantHolder();
                        priceHolder.value = priceValue;

                        // The delivery mode picks the price source. PURT, DIPR and MFRT use purchase prices.
                        // SELL and DISL use sales prices. Every other mode uses retail prices. A null
                        // receiving unit falls back to the global id.
                        if (delivMode.equals("PURT") ||
                                delivMode.equals("DIPR") ||
                                delivMode.equals("MFRT")) {
                            if (!WaiterFactory.getWaiter(PurchasePriceHome.class).get(null,
                                    rcvUnitId == null ? Global.GLOBAL_ID : rcvUnitId,
                                    "SP", null,
                                    prodClsId, priceHolder, error)) {
                                throw new Exception(error.value);
                            }
                        }
                        else if (delivMode.equals("SELL") ||
                                delivMode.equals("DISL")) {
                            if (!WaiterFactory.getWaiter(SalesPriceHome.class).get(null,
                                    rcvUnitId == null ? Global.GLOBAL_ID : rcvUnitId,
                                    "SP",
                                    null,
                                    prodClsId, priceHolder, error)) {
                                throw new Exception(error.value);
                            }
                        }
                        else {
                            if (!WaiterFactory.getWaiter(RetailPriceHome.class).get(rcvUnitId,
                                    Global.GLOBAL_ID,
                                    "PB",
                                    prodClsId, priceHolder, error)) {
                                throw new Exception(error.value);
                            }
                        }
                    }

                    insertNs.setBigDecimal("PROD_ID", rec.getField("PROD_ID").getNumber());
                    insertNs.setBigDecimal("LINE_NUM", new BigDecimal(++lineNum));
                    insertNs.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
                    insertNs.setBigDecimal("DISC_RATE", priceValue.discountRate);
                    insertNs.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
                    insertNs.setBigDecimal("QTY", rec.getField("QTY").getNumber());
                    // The value is quantity times final price, rounded half-up to 2 places. For example, 3 *
                    // 19.99 = 59.97. Inserted lines get 0 for tax rate, expected quantity and tax.
                    insertNs.setBigDecimal("VAL", new BigDecimal(rec.getField("QTY").getDouble() * priceValue.finalPrice.doubleValue()).setScale(2,
                            BigDecimal.ROUND_HALF_UP));
                    insertNs.executeUpdate();
                }
            }

            // update total

            ns.prepare("SELECT SUM(QTY) AS TTL_QTY, SUM(VAL) AS TTL_VAL, SUM(TAX) AS TTL_TAX, SUM(COST) AS TTL_COST, "
                                 + "SUM(MKV) AS TTL_MKV FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("STB_NUM", gdnNum);

            ResultSet ttlRs = ns.executeQuery();

            BigDecimal[] ttls = new BigDecimal[5];

            // An aggregate query always returns one row. The sums are NULL when STB_DTL has no rows for
            // the note.
            ttlRs.next();

            BigDecimal ttl = ttlRs.getBigDecimal("TTL_QTY");

            // A NULL quantity sum means no detail rows, so every total is set to 0 instead of NULL.
            if (ttl == null) {
                ttls[0] = BigDecimal.ZERO;
                ttls[1] = BigDecimal.ZERO;
                ttls[2] = BigDecimal.ZERO;
                ttls[3] = BigDecimal.ZERO;
                ttls[4] = BigDecimal.ZERO;
            }
            else {
                ttls[0] = ttl;
                ttls[1] = ttlRs.getBigDecimal("TTL_VAL");
                ttls[2] = ttlRs.getBigDecimal("TTL_TAX");
                ttls[3] = ttlRs.getBigDecimal("TTL_COST");
                ttls[4] = ttlRs.getBigDecimal("TTL_MKV");
            }

            ttlRs.close();

            ns.prepare(
                    "UPDATE STB SET "
                    + "TTL_QTY = :TTL_QTY, "
                    + "TTL_VAL = :TTL_VAL, "
                    + "TTL_TAX = :TTL_TAX,"
                    + "TTL_MKV = :TTL_MKV, "
                    + "TTL_COST = :TTL_COST "
                    + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            ns.setBigDecimal("TTL_QTY", ttls[0]);
            ns.setBigDecimal("TTL_VAL", ttls[1]);
            ns.setBigDecimal("TTL_TAX", ttls[2]);
            ns.setBigDecimal("TTL_COST", ttls[3]);
            ns.setBigDecimal("TTL_MKV", ttls[4]);
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("STB_NUM", gdnNum);
            ns.executeUpdate();

            // Recomputes TTL_WGT on STB from the detail quantities.
            DocumentCalculator.weigh(TxUnit.getConnection(), "STB", "STB_DTL",
                    new String[] {
                    "UNIT_ID",
                    "STB_NUM"}
                    , new Object[] {
                    unitId,
                    gdnNum}, "TTL_WGT", "QTY");

            // document UID
            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);

            // A warehouse that does not adopt UIDs can still require them through the per-document-type
            // DOC_UID_ENABLED parameter, looked up under "GDN".
            if (!uidAdopted) { // fall back to the DOC_UID_ENABLED parameter
                PatternedCodeTable pct = new PatternedCodeTable(sysParameterHome.getValue("DOC_UID_ENABLED"));
                uidAdopted = BoolStr.getBoolean(
                        pct.get(new String[] {
                                                    "GDN"}
                                                    , null));
            }

            // UID lines are rebuilt from scratch on every fetch.
            if (uidAdopted) {
                ns.prepare("DELETE FROM STB_UID WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("STB_NUM", gdnNum);
                ns.executeUpdate();

                if (rckReqd && rckUidReqd) {
                    ns.prepare("INSERT INTO STB_UID (UNIT_ID, STB_NUM, PROD_UID, PROD_ID, QTY) "
                                    + "SELECT A.UNIT_ID, A.GDN_NUM, B.PROD_UID, B.PROD_ID, COUNT(*) AS QTY "
                                    + "FROM CKR A INNER JOIN CKR_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.CKR_NUM = B.CKR_NUM) "
                                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :STB_NUM "
                                    + "GROUP BY A.UNIT_ID, A.GDN_NUM, B.PROD_UID, B.PROD_ID");

                }
                else if (boxReqd && boxUidReqd) {
                    // Here a UID's quantity is the sum of the box counts of the boxes holding it. The other
                    // branches count scanned rows.
                    ns.prepare("INSERT INTO STB_UID (UNIT_ID, STB_NUM, PROD_UID, PROD_ID, QTY) "
                                    + "SELECT A.UNIT_ID, A.STB_NUM, B.PROD_UID, B.PROD_ID, SUM(A.BOX) AS QTY "
                                    + "FROM (STB_BOX A INNER JOIN BOX_UID B ON (A.BOX_CODE = B.BOX_CODE)) "
                                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM "
                                    + "GROUP BY A.UNIT_ID, A.STB_NUM, B.PROD_UID, B.PROD_ID");
                }
                else if (pickReqd && pickUidReqd) {
                    ns.prepare("INSERT INTO STB_UID (UNIT_ID, STB_NUM, PROD_UID, PROD_ID, QTY) "
                                    + "SELECT A.UNIT_ID, A.GDN_NUM, B.PROD_UID, B.PROD_ID, COUNT(*) AS QTY "
                                    + "FROM PKN A INNER JOIN PKN_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM) "
                                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :STB_NUM "
                                    + "GROUP BY A.UNIT_ID, A.GDN_NUM, B.PROD_UID, B.PROD_ID");
                }
                else {
                    // When no source supplies UIDs, only ADJS deliveries may proceed without them. With ADJS
                    // the prepared statement is still the earlier DELETE, and it executes again below.
                    if (!delivMode.equals("ADJS")) {
                        throw new Exception(bundle.getString("MSG_UID_IS_REQUIRED"));
                    }
                }

                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("STB_NUM", gdnNum);
                ns.executeUpdate();
            }

            ns.close();
            insertNs.close();

            // lock location
            if (locAdopted) {
                // The sets come back in a fixed order: plain stock, assorted stock, boxed stock. Each is
                // registered as pending at the location only when it has rows.
                RecordSet[] rss = loadStbDataSets(unitId, gdnNum);
                RecordSet stbRs2 = rss[0];
                RecordSet astRs = rss[1];
                RecordSet bstRs = rss[2];

                if (bstRs.recordCount() > 0) {
                    if (!WaiterFactory.getWaiter(BoxedStockHome.class).registerLocationPending(warehId,
                            "CM", "GDN", unitId, gdnNum, bstRs, false, error)) {
                        throw new Exception(error.value);
                    }
                }

                if (astRs.recordCount() > 0) {
                    if (!WaiterFactory.getWaiter(AssortedStockHome.class).registerLocationPending(warehId,
                            "CM", "GDN", unitId, gdnNum, astRs, false, error)) {
                        throw new Exception(error.value);
                    }
                }

                if (stbRs2.recordCount() > 0) {
                    if (!WaiterFactory.getWaiter(StockHome.class).registerLocationPending(warehId,
                            "CM", "GDN", unitId, gdnNum, stbRs2, false, error)) {
                        throw new Exception(error.value);
                    }
                }
            }

            // dequeue scan table
            if (!WaiterFactory.getWaiter(ScanTableQueueHome.class).dequeue(warehId,
                    "GDN", unitId, gdnNum, error)) {
                throw new Exception(error.value);
            }

            // collection area
            if (clnAreaId != null) {
                // The collection area is released only when the note was assigned one.
                if (!WaiterFactory.getWaiter(CollectionAreaHome.class).release(clnAreaId, error)) {
                    throw new Exception(error.value);
                }
            }

            // audit log

            Object [] objs = {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                    gdnNum};

            WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
                    "GOODS_DELIVERY_NOTE_FETCH",
                    objs);

            //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
            // fire event

            WedgeManager.run(GoodsDeliveryNoteWaiter.class.getName() + ".fetch", key);

            //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
            // get data

            return holder == null ? true : WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class).get(key, holder, error);
        }
        catch (Exception ex) {
            // Any failure, including one from a called waiter, rolls back the whole transaction, status
            // change included.
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Confirms a goods delivery note: checks and updates the note's progress,
     * warehouses, boxes and totals, then runs the wedge hook.
     */
    public boolean confirm(Object argument, VariantHolder<Object> resultHolder,
                           VariantHolder<String> errorHolder) {
        try {
            // The argument must be an Object[] holding the unit id as a BigDecimal and then the
            // note number, which is also used as the STB_NUM key throughout.
            BigDecimal unitId = (BigDecimal) ( (Object[]) argument)[0];
            String gdnNum = (String) ( (Object[]) argument)[1];
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // The WHERE on PROGRESS makes this a compare-and-set from "PG" to "CN", so a note
            // already confirmed or not yet ready updates zero rows and is rejected; a second
            // confirm of the same note therefore fails here.
            stmt.prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS " +
                         "WHERE UNIT_ID = :UNIT_ID " +
                         "AND GDN_NUM = :GDN_NUM " +
                         "AND PROGRESS = :PROGRESS");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GDN_NUM", gdnNum);
            stmt.setString("PROGRESS", "PG");
            stmt.setString("NEW_PROGRESS", "CN");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                    DataModel.getDefault().getCaption("GDN"), gdnNum));
            }

            // A no-op update on STB serves as an existence check: it matches only a live,
            // unsuspended, uncancelled stock bill with no LDG_STB_NUM, and a zero row count
            // rejects the confirm.
            stmt.prepare("UPDATE STB SET FSCL_UNIT_ID = FSCL_UNIT_ID " +
                         "WHERE UNIT_ID = :UNIT_ID " +
                         "AND STB_NUM = :STB_NUM " +
                         "AND SUSPENDED = :SUSPENDED " +
                         "AND CANCELLED = :CANCELLED " +
                         "AND LDG_STB_NUM IS NULL");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STB_NUM", gdnNum);
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                    DataModel.getDefault().getCaption("GDN"), gdnNum));
            }

            RecordSet docs = new RecordSet();

            stmt.prepare(
                "SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM STB_DOC " +
                "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STB_NUM", gdnNum);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), docs);

            if (docs.recordCount() > 0) {
                // Detail lines are refreshed once before each source document is started, and only
                // when the bill has any source documents.
                refreshStbDetail(unitId, gdnNum);
                for (int i = 0;
                             i < docs.recordCount();
                             i++) {
                    String docType = docs.getRecord(i).getField("SRC_DOC_TYPE").getString();
                    BigDecimal docUnitId = docs.getRecord(i).getField("SRC_DOC_UNIT_ID").getNumber();
                    String docNum = docs.getRecord(i).getField("SRC_DOC_NUM").getString();
                    startDocDeliver(docType, docUnitId, docNum, errorHolder);
                }
            }

            stmt.prepare(
                "SELECT B.WAREH_ID, B.LGC_WAREH_ID, B.SRC_DOC_TYPE, B.BXI_ENABLED, B.BOX_SCHD, B.BOX_REQD, B.TTL_RWD " +
                "FROM (GDN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM))" +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.GDN_NUM = :GDN_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GDN_NUM", gdnNum);
            ResultSet rs = stmt.executeQuery();

            // Assumes the joined GDN/STB row exists; the two guarded updates above only prove the
            // GDN and STB rows exist separately, so an empty result makes the reads below fail and
            // the call return false.
            rs.next();

            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            BigDecimal lgcWarehId = rs.getBigDecimal("LGC_WAREH_ID");
            String srcDocType = rs.getString("SRC_DOC_TYPE");
            boolean bxiEnabled = BoolStr.getBoolean(rs
                .getString("BXI_ENABLED"));
            boolean boxSchd = BoolStr.getBoolean(rs.getString("BOX_SCHD"));
            boolean boxReqd = BoolStr.getBoolean(rs.getString("BOX_REQD"));
            BigDecimal ttlRwd = rs.getBigDecimal("TTL_RWD");

            rs.close();

            SysParameterHome home = WaiterFactory.
                getWaiter(SysParameterHome.class);
            String edition = home.getValue("PRODUCT_GLOBAL_EDITION");

            // An empty edition parameter turns this check off; otherwise any detail line whose
            // product has that edition blocks the confirm.
            if (edition.length() > 0) {
                stmt.prepare(
                    "SELECT COUNT(*) AS CNT FROM STB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE " +
                    "A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND B.EDITION = :EDITION");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STB_NUM", gdnNum);
                stmt.setString("EDITION", edition);
                rs = stmt.executeQuery();
                if (rs.next() && rs.getInt("CNT") > 0) {
                    throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                            "MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
                        DataModel.getDefault().getCaption("GDN"), gdnNum));
                }
            }

            // The empty check runs only when "CN" is among the semicolon-separated checking points
            // and direct box-up does not apply. Appending ";" lets the last entry match too, e.g.
            // "PG;CN" becomes "PG;CN;". The test is a substring match, so any entry ending in "CN"
            // also matches.
            if (! (BoolStr.getBoolean(home.getValue(
                "BOX_UP_DIRECTLY_ALLOWED")) && !boxSchd && boxReqd) &&
                (home.getValue(
                "GOODS_DELIVERY_NOTE_EMPTY_CHECKING_POINTS") + ";").indexOf(
                "CN;") >= 0) {

                stmt.prepare(
                    "SELECT COUNT(*) AS CNT FROM STB_DTL " +
                    "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND QTY <> 0");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STB_NUM", gdnNum);

                int cnt = 0;

                rs = stmt.executeQuery();
                if (rs.next()) {
                    cnt = rs.getInt("CNT");
                }
                rs.close();

                // A note with no nonzero quantity lines still counts as non-empty if it has
                // nonzero box lines, so the box table is counted only when the detail count is
                // zero.
                if (cnt <= 0) {
                    stmt.prepare(
                        "SELECT COUNT(*) AS CNT FROM STB_BXI " +
                        "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND BOX <> 0");
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("STB_NUM", gdnNum);

                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        cnt = rs.getInt("CNT");
                    }
                    rs.close();
                }
                if (cnt <= 0) {
                    errorHolder.value = MessageFormat.format(bundle.getString(
                        "MSG_DELIVER_NOTE_EMPTY_IS_FORBIDDEN"),
                        DataModel.getDefault().getCaption("DELIVER"));
                    throw new Exception(errorHolder.value);
                }
            }

            boolean valid = WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null,
                         "GOODS_DELIVERY_NOTE_CONFIRM",
                         warehId, errorHolder);

            if (!valid) {
                throw new Exception(errorHolder.value);
            }

            // With no logical warehouse set, one is taken from the physical warehouse's LWA_MODE,
            // but only when the source type is null or neither "GDN" nor "GRN". "D" rejects the
            // confirm, "N" leaves the value null, and any other mode stores Global.UNKNOWN_ID on
            // the STB row. If WAREH_CLU has no row, nothing changes.
            if (lgcWarehId == null) {
                if (srcDocType ==
                    null ||! (srcDocType.equals("GDN") ||
                    srcDocType.equals("GRN"))) {
                    stmt.prepare(
                        "SELECT LWA_MODE FROM WAREH_CLU WHERE PHY_WAREH_ID = :PHY_WAREH_ID");
                    stmt.setBigDecimal("PHY_WAREH_ID", warehId);
                    ResultSet lwaModeRs = stmt.executeQuery();

                    if (lwaModeRs.next()) {
                        String lwaMode = lwaModeRs.getString("LWA_MODE");

                        // Assumes LWA_MODE is not null once a row exists; a null value throws here
                        // and rolls back the confirm.
                        if (lwaMode.equals("D")) {
                            throw new Exception(bundle.getString("MSG_PHYSICAL_WAREHOUSE_IS_DISABLED_WITHOUT_LOGICAL_WAREHOUSE"));
                        } else if (!lwaMode.equals("N")) {
                            lgcWarehId = Global.UNKNOWN_ID;

                        }
                    }
                    lwaModeRs.close();
                    if (lgcWarehId != null) {
                        stmt.prepare(
                            "UPDATE STB SET LGC_WAREH_ID = :LGC_WAREH_ID " +
                            "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                        stmt.setBigDecimal("LGC_WAREH_ID", lgcWarehId);
                        stmt.setBigDecimal("UNIT_ID", unitId);
                        stmt.setString("STB_NUM", gdnNum);
                        stmt.executeUpdate();
                    }
                }
            } else {
                // An explicitly set logical warehouse must be linked to the physical warehouse in
                // WAREH_CLU_DTL, or the confirm fails.
                stmt.prepare(
                    "SELECT 1 FROM WAREH_CLU_DTL WHERE PHY_WAREH_ID = :PHY_WAREH_ID AND LGC_WAREH_ID = :LGC_WAREH_ID");
                stmt.setBigDecimal("PHY_WAREH_ID", warehId);
                stmt.setBigDecimal("LGC_WAREH_ID", lgcWarehId);
                rs = stmt.executeQuery();
                if (!rs.next()) {
                    rs.close();
                    throw new Exception(bundle.getString(
                        "MSG_INVALID_LOGICAL_WAREHOUSE"));
                }
                rs.close();
            }

            boolean deleteZeroDtl = BoolStr.getBoolean(new PatternedCodeTable(
                home.getValue(
                "DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED")).get(new String[] {
                "GDN"}, null));

            boolean checkEmptyDoc = BoolStr.getBoolean(new PatternedCodeTable(home.getValue(
                "DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")).get(new String[] {
                "GDN"}, null));

            // Zero-quantity detail lines are removed first, and TTL_QTY and TTL_EXPD_QTY on STB
            // are then re-aggregated so the header totals match the detail lines that remain.
            if (deleteZeroDtl) {
                stmt.prepare(
                    "DELETE FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND QTY = 0");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STB_NUM", gdnNum);
                stmt.executeUpdate();

                ResolveHelper.Aggregate[] aggregates = new ResolveHelper.
                    Aggregate[2];

                aggregates[0] = new ResolveHelper.Aggregate(
                    0,
                    "QTY",
                    "TTL_QTY");
                aggregates[1] = new ResolveHelper.Aggregate(0,
                    "EXPD_QTY",
                    "TTL_EXPD_QTY");

                ResolveHelper helper = new ResolveHelper();

                helper.db = TxUnit.getConnection();
                helper.table = "STB_DTL";

                HashMap<String, Object> foreignKeyVals = new HashMap<String, Object>();

                foreignKeyVals.put("UNIT_ID", unitId);
                foreignKeyVals.put("STB_NUM", gdnNum);
                helper.foreignKeyValues = foreignKeyVals;
                helper.aggregate(aggregates, "STB");

                // A zero-box line is kept if some remaining detail product still matches its spec
                // string, class, color and edition, so only box lines left without any product are
                // dropped.
                stmt.prepare(
                    "DELETE FROM STB_BXI " +
                    "WHERE UNIT_ID = :UNIT_ID " +
                    "AND STB_NUM = :STB_NUM " +
                    "AND BOX = 0 " +
                    "AND NOT EXISTS (" +
                    "SELECT 1 FROM (" +
                    "(STB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN EGN_TBL_DTL C ON (B.SPEC_ID = C.SPEC_ID)" +
                    ") WHERE " +
                    "A.UNIT_ID = STB_BXI.UNIT_ID AND A.STB_NUM = STB_BXI.STB_NUM AND C.EGN_STR = STB_BXI.EGN_STR " +
                    "AND B.PROD_CLS_ID = STB_BXI.PROD_CLS_ID AND B.COLOR_ID = STB_BXI.COLOR_ID AND B.EDITION = STB_BXI.EDITION)");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STB_NUM", gdnNum);
                stmt.executeUpdate();

                ResolveHelper.Aggregate[] aggregates1 = new ResolveHelper.
                    Aggregate[2];

                aggregates1[0] = new ResolveHelper.Aggregate(
                    0,
                    "BOX",
                    "TTL_BOX");
                aggregates1[1] = new ResolveHelper.Aggregate(
                    0,
                    "EXPD_BOX",
                    "TTL_EXPD_BOX");
                helper.table = "STB_BXI";
                helper.aggregate(aggregates1, "STB");

                // With BOX_REQD set, zero-box STB_BOX rows without a matching BOX_DTL product are
                // removed as well; the totals are then re-aggregated from STB_BXI again.
                if (boxReqd) {
                    stmt.prepare(
                        "DELETE FROM STB_BOX " +
                        "WHERE UNIT_ID = :UNIT_ID " +
                        "AND STB_NUM = :STB_NUM " +
                        "AND BOX = 0 " +
                        "AND NOT EXISTS (" +
                        "SELECT 1 FROM (" +
                        "STB_DTL A INNER JOIN BOX_DTL B ON (A.PROD_ID = B.PROD_ID)" +
                        ") WHERE " +
                        "A.UNIT_ID = STB_BOX.UNIT_ID AND A.STB_NUM = STB_BOX.STB_NUM AND B.BOX_CODE = STB_BOX.BOX_CODE)");
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("STB_NUM", gdnNum);
                    stmt.executeUpdate();

                    ResolveHelper.Aggregate[] aggregates2 = new ResolveHelper.
                        Aggregate[2];

                    aggregates2[0] = new ResolveHelper.Aggregate(
                        0,
                        "BOX",
                        "TTL_BOX");
                    aggregates2[1] = new ResolveHelper.Aggregate(
                        0,
                        "EXPD_BOX",
                        "TTL_EXPD_BOX");
                    helper.table = "STB_BXI";
                    helper.aggregate(aggregates2, "STB");
                }
            }

            // This runs after zero-line removal, so a note that held only zero-quantity lines can
            // be left empty here and be rejected.
            if (checkEmptyDoc) {

                stmt.prepare(
                    "SELECT COUNT(*) AS CNT FROM STB_DTL " +
                    "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STB_NUM", gdnNum);

                rs = stmt.executeQuery();

                if (! (rs.next() && rs.getInt("CNT") != 0)) {
                    rs.close();
                    errorHolder.value = MessageFormat.format(
                        DataModel.getDefault().getSentence(
                            "MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                        DataModel.getDefault().getCaption("GDN"), gdnNum);
                    throw new Exception(errorHolder.value);
                }
                rs.close();
            }

            // Box-item quantities are compared against detail quantities only when box items are
            // enabled, boxes are not required, and the source is not a stock-take ("STT").
            if (bxiEnabled && !boxReqd &&
                (srcDocType == null || !srcDocType.equals("STT"))) {
                DocumentChecker.checkBxiAgainstDetail(
                    TxUnit.getConnection(),
                    "STB_BXI",
                    "STB_DTL",
                    new String[] {
                    "UNIT_ID", "STB_NUM"},
                    new Object[] {
                    unitId, gdnNum},
                    new String[] {
                    "BOX"},
                    new String[] {
                    "QTY"});
            }

            // A null or zero total reward skips allocation; compareTo is used so that values such
            // as 0.00 count as zero.
            if (ttlRwd != null && ttlRwd.compareTo(BigDecimal.ZERO) != 0) {
                allocateReward(unitId, gdnNum, ttlRwd);
            }

            stmt.close();

            // The wedge hook runs only after every check and update above has passed, inside the
            // same transaction, so a failure in it still rolls back the confirm.
            WedgeManager.run(GoodsDeliveryNoteWaiter.class.getName() +
                             ".confirm", argument);

            // Passing a null resultHolder skips reloading the note and just reports success.
            return resultHolder == null ? true :
                WaiterFactory.getWaiter(
                    GoodsDeliveryNoteHome.class).get(argument, resultHolder,
                    errorHolder);
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Copies the detail record sets (index 1 and up) into new delta record
     * sets, optionally keeping only the given product classes and negating the
     * quantity and value fields.
     */
    private void buildDeltaSets(RecordSet[] rsets, DeltaRecordSet[] drsets,
            HashSet<BigDecimal> prodClsIds, boolean deltaNeg) {
        Record rec = null;
        String[] negFields = new String[] { "EXPD_QTY", "QTY", "VAL", "TAX",
                "MKV", "COST", "BOX", "EXPD_BOX" };
        // Index 0 is the header and is skipped; callers fill drsets[0] themselves. drsets must be
        // at least as long as rsets.
        for (int i = 1; i < rsets.length; i++) {
            drsets[i] = new DeltaRecordSet(rsets[i].getFormat());
            for (int j = 0; j < rsets[i].recordCount(); j++) {
                // The record is cloned so that negating fields does not change the source record
                // set.
                rec = (Record) rsets[i].getRecord(j).clone();
                if (prodClsIds == null
                        || prodClsIds.contains(rec.getField("PROD_CLS_ID")
                                .getNumber())) {
                    if (deltaNeg) {
                        for (int k = 0; k < negFields.length; k++) {
                            // Fields that are absent from the format or are null are left as they
                            // are.
                            if (rec.getField(negFields[k]) != null
                                    && !rec.getField(negFields[k]).isNull()) {
                                rec.getField(negFields[k]).setNumber(
                                        rec.getField(negFields[k]).getNumber()
                                                .negate());
                            }
                        }
                    }
                    // A record excluded by prodClsIds is not appended at all; it is not zeroed.
                    drsets[i].append(j, 1, rec, null);
                }
            }
        }
    }

    private void createReceiptFromNote(BigDecimal deliUnitId,
            String deliStbNum, BigDecimal deliWarehId, boolean deltaNeg)
            throws Exception {
        SysUserPaHome userPa = WaiterFactory
                .getWaiter(SysUserPaHome.class);
        // The passkey state is recorded before granting, so the finally block revokes it only when
        // this call granted it and leaves a caller's passkey in place.
        boolean hasPasskey = userPa.hasPasskey();

        try {
            userPa.grantPasskey();

            GoodsReceiptNoteHome receipt = WaiterFactory
                    .getWaiter(GoodsReceiptNoteHome.class);

            GoodsDeliveryNoteHome delivering = WaiterFactory
                    .getWaiter(GoodsDeliveryNoteHome.class);

            VariantHolder errcodeHolder = new VariantHolder();
            Object[] key = new Object[2];
            VariantHolder dataHolder = new VariantHolder();
            RecordSet[] drset = null;

            key[0] = deliUnitId;
            key[1] = deliStbNum;
            dataHolder.value = new RecordSet[] { new RecordSet(),
                    new RecordSet() };
            // Only two record sets are requested, the header and one detail, so the receipt is
            // built from detail set 1 only.
            if (!delivering.get(key, dataHolder, errcodeHolder)) {
                throw new Exception((String) errcodeHolder.value);
            }
            drset = (RecordSet[]) dataHolder.value;

            RecordFormat recForm = null;
            RecordSet[] struct = null;
            dataHolder = new VariantHolder();
            struct = new RecordSet[5];
            struct[0] = new RecordSet();
            dataHolder.value = struct;
            if (!receipt.getStructure(dataHolder, errcodeHolder)) {
                throw new Exception((String) errcodeHolder.value);
            } else {
                struct = (RecordSet[]) dataHolder.value;
                recForm = struct[0].getFormat();
            }

            // These fields are set explicitly below from the delivery side, so they are kept out
            // of the copy.
            HashMap exclude = new HashMap();
            exclude.put("DELIV_UNIT_ID", null);
            exclude.put("DELIV_WAREH_ID", null);
            exclude.put("TRAN_UNIT_ID", null);

            Record rec = null;

            RecordSet newRset = new RecordSet(recForm);
            rec = newRset.append();
            rec.copyFrom(drset[0].getRecord(0), exclude);

            // The receipt goes into the warehouse given as deliWarehId. The note's own warehouse
            // becomes DELIV_WAREH_ID, and LGC_WAREH_ID is cleared rather than copied.
            rec.getField("WAREH_ID").setNumber(deliWarehId);
            rec.getField("LGC_WAREH_ID").clear();
            rec.getField("DELIV_UNIT_ID").setNumber(deliUnitId);
            rec.getField("DELIV_WAREH_ID").setNumber(
                    drset[0].getRecord(0).getField("WAREH_ID").getNumber());
            rec.getField("TRAN_UNIT_ID").clear();
            rec.getField("RCV_MODE").setString("TRAN");

            rec.getField("BRDG_MODE").setString("D");
            rec.getField("SRC_DOC_TYPE").setString("GDN");
            rec.getField("SRC_DOC_UNIT_ID").setNumber(deliUnitId);
            rec.getField("SRC_DOC_NUM").setString(deliStbNum);

            // All box, acceptance, putaway and UID steps are switched off, so that the add,
            // confirm and receive calls below can complete in one pass.
            rec.getField("BXI_ENABLED").setString("F");
            rec.getField("BOX_REQD").setString("F");
            rec.getField("BOX_SCHD").setString("F");
            rec.getField("ACPT_REQD").setString("F");
            rec.getField("PA_REQD").setString("F");
            rec.getField("BST_ADOPTED").setString("F");
            rec.getField("AST_ADOPTED").setString("F");
            rec.getField("UID_ADOPTED").setString("F");
            rec.getField("LOC_ADOPTED").setString("F");
            rec.getField("ACPT_UID_REQD").setString("F");
            rec.getField("PA_UID_REQD").setString("F");
            rec.getField("BOX_UID_REQD").setString("F");

            rec.post();

            DeltaRecordSet[] drset2 = new DeltaRecordSet[2];

            drset2[0] = new DeltaRecordSet();
            RecordSetHelper.saveToDeltaRecordSet(newRset, drset2[0]);

            // When deltaNeg is true, the receipt quantities and values are negated to match a
            // reversing delivery.
            buildDeltaSets(drset, drset2, null, deltaNeg);
            VariantHolder pk2 = new VariantHolder();

            // Add, confirm and receive the new receipt note in one go
            if (!receipt.add(null, drset2, pk2, null, errcodeHolder)
                    || !receipt.confirm(pk2.value, null, errcodeHolder)
                    || !receipt.receive(pk2.value, null, errcodeHolder)) {
                throw new Exception((String) errcodeHolder.value);
            }
        } finally {
            // Revoking unconditionally would strip a passkey the caller already held.
            if (!hasPasskey) {
                userPa.revokePasskey();
            }
        }
    }

    private String[] reverseAndCopyNote(BigDecimal unitId, String stbNum,
            boolean isRev) throws Exception {
        NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
        SysUserPaHome userPa = WaiterFactory
                .getWaiter(SysUserPaHome.class);
        boolean hasPasskey = userPa.hasPasskey();
        String newStbNumOne, newStbNumTwo;

        try {
            userPa.grantPasskey();

            GoodsDeliveryNoteHome delivering = WaiterFactory
                    .getWaiter(GoodsDeliveryNoteHome.class);

            VariantHolder dataHolder = new VariantHolder();
            VariantHolder errcodeHolder = new VariantHolder();
            RecordSet[] drset = null;

            Object[] key = new Object[] { unitId, stbNum };
            // All five record sets are fetched so that every detail level is copied into both new
            // notes.
            dataHolder.value = new RecordSet[] { new RecordSet(),
                    new RecordSet(), new RecordSet(), new RecordSet(),
                    new RecordSet() };
            if (!delivering.get(key, dataHolder, errcodeHolder)) {
                throw new Exception((String) errcodeHolder.value);
            }
            drset = (RecordSet[]) dataHolder.value;

            Record rec = null;
            DeltaRecordSet[] drset2 = null;
            RecordSet newRset = null;

            newRset = new RecordSet(drset[0].getFormat());
            drset2 = new DeltaRecordSet[5];
            rec = newRset.append();
            // The first note is the reversal. It is marked IS_REV, linked through ORG_STB_NUM, and
            // gets negated quantities from buildDeltaSets.
            rec.copyFrom(drset[0].getRecord(0), null);
            rec.getField("IS_REV").setString("T");
            rec.getField("ORG_STB_NUM").setString(stbNum);
            boolean boxSchd = BoolStr.getBoolean(rec.getField("BOX_SCHD")
                    .getString())
                    || BoolStr.getBoolean(rec.getField("BOX_REQD").getString());
            // Box scheduling is kept only if the warehouse has BST_ADOPTED. If the warehouse row
            // is missing, the earlier flag stays as it is.
            if (boxSchd) {
                stmt.prepare("SELECT BST_ADOPTED FROM WAREH WHERE WAREH_ID = :WAREH_ID");
                stmt.setBigDecimal("WAREH_ID", rec.getField("WAREH_ID")
                        .getNumber());
                ResultSet warehRs = stmt.executeQuery();
                if (warehRs.next()) {
                    boxSchd = BoolStr.getBoolean(warehRs
                            .getString("BST_ADOPTED"));
                }
                warehRs.close();
            }
            rec.getField("BOX_SCHD").setString(BoolStr.getString(boxSchd));
            rec.getField("BOX_REQD").setString("F");
            rec.getField("PICK_REQD").setString("F");
            rec.getField("RCK_REQD").setString("F");
            rec.getField("VEH_REQD").setString("F");
            rec.getField("CNSN_REQD").setString("F");
            rec.post();
            drset2[0] = new DeltaRecordSet();
            RecordSetHelper.saveToDeltaRecordSet(newRset, drset2[0]);

            buildDeltaSets(drset, drset2, null, true);

            dataHolder = new VariantHolder();
            if (!delivering.add(null, drset2, dataHolder, null, errcodeHolder)) {
                throw new Exception((String) errcodeHolder.value);
            }
            // The new key comes back as {unitId, stbNum}, and element 1 is the generated number.
            newStbNumOne = (String) ((Object[]) dataHolder.value)[1];

            drset2 = new DeltaRecordSet[5];
            newRset.clear();

            // The second note is an unnegated copy of the original that points back to it.
            rec = newRset.append();
            rec.copyFrom(drset[0].getRecord(0), null);
            rec.getField("IS_REV").setString("F");
            rec.getField("ORG_STB_NUM").setString(stbNum);
            rec.post();
            drset2[0] = new DeltaRecordSet();
            RecordSetHelper.saveToDeltaRecordSet(newRset, drset2[0]);

            buildDeltaSets(drset, drset2, null, false);

            // dataHolder is reused here; its value from the first add is replaced by this add's
            // key.
            if (!delivering.add(null, drset2, dataHolder, null, errcodeHolder)) {
                throw new Exception((String) errcodeHolder.value);
            } else {
                newStbNumTwo = (String) ((Object[]) dataHolder.value)[1];

                // Copy STB_DOC
                stmt.prepare("INSERT INTO STB_DOC (UNIT_ID, STB_NUM, SRC_DOC_TYPE, "
                        + "SRC_DOC_UNIT_ID, SRC_DOC_NUM) SELECT "
                        + unitId
                        + " AS UNIT_ID, '"
                        + newStbNumTwo
                        + "' AS STB_NUM, "
                        + "SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM "
                        + "FROM STB_DOC WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STB_NUM", stbNum);
                stmt.executeUpdate();

                // Copy STB_DOC_DTL
                stmt.prepare("INSERT INTO STB_DOC_DTL (UNIT_ID, "
                        + "STB_NUM, SRC_DOC_TYPE, "
                        + "SRC_DOC_UNIT_ID, SRC_DOC_NUM, PROD_ID, UNIT_PRICE, "
                        + "DISC_RATE, FNL_PRICE, TAX_RATE, EXPD_QTY, QTY, VAL, TAX, PG_QTY, "
                        + "CLT_QTY, RCK_QTY) SELECT "
                        + unitId
                        + " AS UNIT_ID, "
                        + "'"
                        + newStbNumTwo
                        + "' AS STB_NUM, SRC_DOC_TYPE, "
                        + "SRC_DOC_UNIT_ID, SRC_DOC_NUM, PROD_ID, UNIT_PRICE, "
                        + "DISC_RATE, FNL_PRICE, TAX_RATE, EXPD_QTY, QTY, VAL, TAX, PG_QTY, "
                        + "CLT_QTY, RCK_QTY FROM STB_DOC_DTL "
                        + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STB_NUM", stbNum);
                stmt.executeUpdate();

                // Copy STB_DOC_UID

                stmt.prepare("INSERT INTO STB_DOC_UID (UNIT_ID, "
                        + "STB_NUM, SRC_DOC_TYPE, "
                        + "SRC_DOC_UNIT_ID, SRC_DOC_NUM, PROD_UID, PROD_ID, "
                        + "QTY) SELECT "
                        + unitId
                        + " AS UNIT_ID, "
                        + "'"
                        + newStbNumTwo
                        + "' AS STB_NUM, SRC_DOC_TYPE, "
                        + "SRC_DOC_UNIT_ID, SRC_DOC_NUM, PROD_UID, PROD_ID, QTY "
                        + "FROM STB_DOC_UID WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STB_NUM", stbNum);
                stmt.executeUpdate();
            }
        } finally {
            if (!hasPasskey) {
                userPa.revokePasskey();
            }
        }

        // stmt is closed only when no exception occurred.
        stmt.close();
        return new String[] { newStbNumOne, newStbNumTwo };
    }

    private void allocateReward(BigDecimal unitId, String stbNum,
            BigDecimal rwd) throws Exception {
        try {
            String prodCatSql = "";
            SysParameterHome sysParamHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            String prodCatRange = sysParamHome
                    .getValue("REWARD_PRODUCT_CATEGORY_RANGE");
            // The parameter is a ';'-separated list of category ids, and each id is quoted into an
            // IN list.
            if (prodCatRange != null && prodCatRange.length() > 0) {
                prodCatSql += "C.PROD_CAT_ID IN (";
                String[] prodCats = prodCatRange.split(String.valueOf(';'));
                for (int i = 0; i < prodCats.length; i++) {
                    prodCatSql += (i > 0 ? "," : "") + "'" + prodCats[i] + "'";
                }
                prodCatSql += ")";
            }
            String prodSaleDateRange = sysParamHome
                    .getValue("REWARD_PRODUCT_SALES_DATE_RANGE");
            // Each ';'-separated entry must be "start,end". An entry without a comma throws
            // ArrayIndexOutOfBoundsException. The ranges are combined with OR and then ANDed with
            // the category filter.
            if (prodSaleDateRange != null && prodSaleDateRange.length() > 0) {
                prodCatSql += (prodCatSql.length() > 0 ? " AND (" : "(");
                String[] prodSaleDates = prodSaleDateRange.split(String
                        .valueOf(';'));
                for (int i = 0; i < prodSaleDates.length; i++) {
                    String startSaleDate = prodSaleDates[i].split(",")[0];
                    String endSaleDate = prodSaleDates[i].split(",")[1];
                    prodCatSql += (i > 0 ? " OR " : "")
                            + "C.SALES_DATE BETWEEN $STRTODATE$('"
                            + startSaleDate + "') AND $STRTODATE$('"
                            + endSaleDate + "')";
                }
                prodCatSql += ")";
            }

            BigDecimal ttlVal = BigDecimal.ZERO;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("SELECT SUM(A.VAL) AS TTL_VAL FROM "
                    + "((STB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                    + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE "
                    + "A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM"
                    + (prodCatSql.length() > 0 ? " AND " + prodCatSql : ""));
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STB_NUM", stbNum);
            ResultSet stmtRs = stmt.executeQuery();
            if (stmtRs.next()) {
                ttlVal = stmtRs.getBigDecimal("TTL_VAL");
                if (ttlVal == null)
                    ttlVal = BigDecimal.ZERO;
            }
            stmtRs.close();

            // This rejects a reward whose sign is opposite to the total, or whose size is larger
            // than it. It does not guard against ttlVal being zero with rwd also zero; in that
            // case the divide below throws ArithmeticException.
            if ((rwd.multiply(ttlVal)).compareTo(BigDecimal.ZERO) < 0
                    || (rwd.abs().compareTo(ttlVal.abs())) > 0)
                throw new Exception(MessageFormat.format(bundle
                        .getString("MSG_REWARD_VALUE_EXCEEDS_LIMIT"),
                        DataModel.getDefault().getCaption("GDN"),
                        stbNum));

            // The ratio is rounded to 4 places, so per-line RWD values can sum to something other
            // than rwd. For example, rwd 100 over ttlVal 300 gives ratio 0.3333, and three lines
            // of 100 each get 33.33, which sums to 99.99. The correction step further down exists
            // to close that gap.
            BigDecimal ratio = rwd.divide(ttlVal, 4, BigDecimal.ROUND_HALF_UP);
            // Tax is recomputed on the value left after the reward, VAL * (1 - ratio), and tax is
            // taken as included in the price. For example, VAL 113, ratio 0.1 and TAX_RATE 0.13
            // give 101.7 * 0.13 / 1.13 = 11.70.
            stmt.prepare("UPDATE STB_DTL SET RWD = $ROUND$(VAL * "
                    + ratio
                    + ","
                    + 2
                    + "), "
                    + "TAX = $ROUND$((VAL * (1 - "
                    + ratio
                    + ")) * TAX_RATE / (1 + TAX_RATE),"
                    + 2
                    + ") "
                    + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM"
                    + (prodCatSql.length() > 0 ? " AND EXISTS("
                            + "SELECT 1 FROM PRODUCT B INNER JOIN "
                            + "PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) "
                            + "WHERE B.PROD_ID = STB_DTL.PROD_ID AND "
                            + prodCatSql + ")" : ""));
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STB_NUM", stbNum);
            stmt.executeUpdate();

            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "STB_DTL";
            HashMap keys = new HashMap();
            keys.put("UNIT_ID", unitId);
            keys.put("STB_NUM", stbNum);
            helper.foreignKeyValues = keys;
            // TTL_TAX on the STB header has to be re-aggregated after the line TAX values change.
            // Without this, the header total no longer matches the lines.
            ResolveHelper.Aggregate[] aggregates = { new ResolveHelper.Aggregate(
                    0, "TAX", "TTL_TAX") };
            helper.aggregate(aggregates, "STB");

            // Put any rounding difference on the line with the largest value
            BigDecimal ttlRwd = rwd;
            stmt.prepare("SELECT SUM(RWD) AS TTL_RWD FROM STB_DTL WHERE "
                    + "UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STB_NUM", stbNum);
            ResultSet ttlRwdRs = stmt.executeQuery();
            // SUM returns NULL when no lines matched. In that case ttlRwd becomes null and the
            // compareTo below throws.
            if (ttlRwdRs.next()) {
                ttlRwd = ttlRwdRs.getBigDecimal("TTL_RWD");
            }
            ttlRwdRs.close();
            // The leftover difference is subtracted from the first row in descending VAL order.
            // For example, if the lines total 99.99 against rwd 100, that row gets RWD - (-0.01),
            // so it goes up by 0.01.
            if (ttlRwd.compareTo(rwd) != 0) {
                BigDecimal largest = null;
                // This uses the same category and sales date filter as the total and the update,
                // so the adjustment lands only on a line that actually received a reward.
                stmt.prepare("SELECT A.PROD_ID, A.VAL FROM ((STB_DTL A INNER JOIN "
                        + "PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN "
                        + "PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE "
                        + "A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM "
                        + (prodCatSql.length() > 0 ? " AND " + prodCatSql : "")
                        + " ORDER BY A.VAL DESC");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STB_NUM", stbNum);
                ResultSet largestRs = stmt.executeQuery();
                if (largestRs.next()) {
                    largest = largestRs.getBigDecimal("PROD_ID");
                }
                largestRs.close();
                if (largest != null) {
                    stmt.prepare("UPDATE STB_DTL SET RWD = RWD - :RWD "
                            + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM "
                            + "AND PROD_ID = :PROD_ID");
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("STB_NUM", stbNum);
                    stmt.setBigDecimal("PROD_ID", largest);
                    stmt.setBigDecimal("RWD", ttlRwd.subtract(rwd));
                    stmt.executeUpdate();
                }
            }

            stmt.close();
            return;
        } catch (Exception ex) {
            throw new Exception(ExceptionFormat.format(ex));
        }
    }

    private void resetRewardTax(BigDecimal unitId, String stbNum)
            throws Exception {
        try {
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "STB_DTL";
            HashMap keys = new HashMap();
            keys.put("UNIT_ID", unitId);
            keys.put("STB_NUM", stbNum);
            helper.foreignKeyValues = keys;

            // This clears the reward and restores tax on the full VAL, undoing the tax change made
            // in allocateReward. Header TTL_TAX is re-aggregated afterwards for the same reason as
            // there.
            stmt.prepare("UPDATE STB_DTL SET RWD = NULL, TAX = $ROUND$((VAL "
                    + "* TAX_RATE / (1 + TAX_RATE)),2) WHERE UNIT_ID = :UNIT_ID "
                    + "AND STB_NUM = :STB_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STB_NUM", stbNum);
            stmt.executeUpdate();

            ResolveHelper.Aggregate[] aggregates = { new ResolveHelper.Aggregate(
                    0, "TAX", "TTL_TAX") };
            helper.aggregate(aggregates, "STB");

            stmt.close();
            return;
        } catch (Exception ex) {
            throw new Exception(ExceptionFormat.format(ex));
        }
    }

    /**
     * Returns three sets in a fixed order: product detail quantities, product class item
     * quantities, and box quantities.
     */
    private RecordSet[] loadStbDataSets(BigDecimal unitId, String stbNum) throws Exception {
        RecordSet ris = new RecordSet();
        RecordSet pcs = new RecordSet();
        RecordSet bis = new RecordSet();

        NamedStatement statement = new NamedStatement(TxUnit.getConnection());

        statement.prepare("SELECT A.LOC_ADOPTED, A.LOC_ID, B.BST_ADOPTED, B.AST_ADOPTED FROM STB A " +
                "INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID) " +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");

        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setString("STB_NUM", stbNum);

        ResultSet rs = statement.executeQuery();

        // Assumes the row exists; the three adoption flags decide which of the queries below
        // return data.
        rs.next();

        BigDecimal locId = rs.getBigDecimal("LOC_ID");

        boolean locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
        boolean bstAdopted = BoolStr.getBoolean(rs.getString("BST_ADOPTED"));
        boolean astAdopted = BoolStr.getBoolean(rs.getString("AST_ADOPTED"));

        rs.close();

        // Box, Qty from STB_BOX
        statement.prepare("SELECT A.BOX_CODE, " + (locAdopted ? locId : Global.GLOBAL_ID) + " AS LOC_ID, "
                + "B.BXI_ENABLED, A.BOX AS QTY FROM STB_BOX A "
                + "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) "
                + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM "
                + (bstAdopted ? "" : "AND 1 = 2 ")
                + "ORDER BY A.BOX_CODE");

        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setString("STB_NUM", stbNum);

        rs = statement.executeQuery();

        RecordSetHelper.loadFromResultSet(rs, bis);

        // ProdCls, EGN, Qty from STB_BXI UNION ALL the negated box item
        // quantities of STB_BOX
        statement.prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, C.STK_ADOPTED, A.SAT_ID, A.UNIT_QTY, "
                + (locAdopted ? locId + " AS LOC_ID, " : "")
                + "SUM(A.BOX) AS QTY "
                + "FROM ("
                + "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX "
                + "FROM STB_BXI A "
                + "WHERE A.UNIT_ID = " + unitId + " AND A.STB_NUM = :STB_NUM "
                + (bstAdopted ? ("UNION ALL "
                        + "SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.TTL_QTY AS UNIT_QTY, "
                        + "SUM(-A.BOX) AS BOX FROM STB_BOX A "
                        + "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) "
                        + "WHERE A.UNIT_ID = " + unitId + " AND A.STB_NUM = :STB_NUM_2 "
                        + "AND B.BXI_ENABLED = '" + "T" + "' " // Only BoxItem enabled boxes are to be expanded
                        + "GROUP BY B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.TTL_QTY ")
                        : "")
                + ") A INNER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID) "
                + (astAdopted ? "" : "WHERE 1 = 2 ")
                + "GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, C.STK_ADOPTED, A.SAT_ID, A.UNIT_QTY "
                + "HAVING SUM(A.BOX) <> 0 ");

        statement.setString("STB_NUM", stbNum);
        // Each named parameter is bound only when its UNION branch was added to the text, so the
        // bindings must follow the same flags as the query.
        if (bstAdopted) {
            statement.setString("STB_NUM_2", stbNum);
        }

        rs = statement.executeQuery();

        RecordSetHelper.loadFromResultSet(rs, pcs);

        // Prod_id, Qty from STB_DTL UNION ALL EGN expanded STB_BXI UNION ALL box detail
        // expanded STB_BOX
        statement.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, "
                + (locAdopted ? locId + " AS LOC_ID, " : "")
                + "SUM(A.QTY) AS QTY "
                + "FROM ((("
                + "SELECT A.PROD_ID, A.QTY "
                + "FROM STB_DTL A WHERE A.UNIT_ID = " + unitId + " AND A.STB_NUM = :STB_NUM "
                + (astAdopted ? (" UNION ALL "
                        + "SELECT C.PROD_ID, SUM(-A.BOX * B.QTY) AS QTY "
                        + "FROM (("
                        + "STB_BXI A INNER JOIN EGN_TBL_DTL B ON (A.EGN_STR = B.EGN_STR)) "
                        + "INNER JOIN PRODUCT C ON (A.PROD_CLS_ID  = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION)) "
                        + "WHERE A.UNIT_ID = " + unitId + " AND A.STB_NUM = :STB_NUM_2 "
                        + "AND B.SPEC_ID = C.SPEC_ID "
                        + "GROUP BY C.PROD_ID ") : "")
                + (bstAdopted ? (" UNION ALL "
                        + "SELECT C.PROD_ID, SUM(-A.BOX * C.QTY) AS QTY "
                        + "FROM ((STB_BOX A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) "
                        + "INNER JOIN BOX_DTL C ON (B.BOX_CODE = C.BOX_CODE)) "
                        + "WHERE A.UNIT_ID = " + unitId + " AND A.STB_NUM = :STB_NUM_3"
                        + (astAdopted ? (" AND B.BXI_ENABLED = '" + "F" + "' ") : " ")
                        + "GROUP BY C.PROD_ID ") : "")
                + ") A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                + "GROUP BY A.PROD_ID, C.STK_ADOPTED "
                + "HAVING SUM(A.QTY) <> 0");

        statement.setString("STB_NUM", stbNum);
        if (astAdopted) {
            statement.setString("STB_NUM_2", stbNum);
        }
        if (bstAdopted) {
            statement.setString("STB_NUM_3", stbNum);
        }

        rs = statement.executeQuery();

        RecordSetHelper.loadFromResultSet(rs, ris);

        statement.close();

        return new RecordSet[] { ris, pcs, bis };
    }

    /**
     * Groups the product classes on the note by the logical warehouse whose fiscal unit matches
     * the brand holder, vendor or manufacturer, chosen by linkType.
     */
    private HashMap<BigDecimal, HashSet<BigDecimal>> mapProdClsByLgcWareh(BigDecimal unitId, String stbNum,
            String linkType, BigDecimal physWarehId, BigDecimal defaultLgcWarehId) throws Exception {
        HashMap<BigDecimal, HashSet<BigDecimal>> map = new HashMap<BigDecimal, HashSet<BigDecimal>>();

        NamedStatement statement = new NamedStatement(TxUnit.getConnection());

        // MAX picks one logical warehouse per product class when several cluster warehouses match
        // the same fiscal unit; a class with no match comes back with a null LGC_WAREH_ID.
        statement.prepare("SELECT B.PROD_CLS_ID, MAX(D.LGC_WAREH_ID) AS LGC_WAREH_ID FROM "
                + ((linkType.equals("B") || linkType.equals("V")) ? "(" : "")
                + "((STB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                + (linkType.equals("B") ? "LEFT OUTER JOIN BRAND Z1 ON (C.BRAND_ID = Z1.BRAND_ID)) " : "")
                + (linkType.equals("V") ? "LEFT OUTER JOIN UNIT_PROD_CLS Z2 ON (Z2.UNIT_ID = :UNIT_ID_2 AND C.PROD_CLS_ID = Z2.PROD_CLS_ID)) " : "")
                + "LEFT OUTER JOIN "
                + "("
                + "SELECT A.LGC_WAREH_ID, B.FSCL_UNIT_ID "
                + "FROM WAREH_CLU_DTL A INNER JOIN WAREH B ON (A.LGC_WAREH_ID = B.WAREH_ID) "
                + "WHERE A.PHY_WAREH_ID = :PHY_WAREH_ID "
                + ") D ON ("
                + (linkType.equals("B") ? "Z1.HOLD_UNIT_ID" : (linkType.equals("V") ? "Z2.VENDER_ID" : "C.MFR_ID")) + " = D.FSCL_UNIT_ID) "
                + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM "
                + "GROUP BY B.PROD_CLS_ID ORDER BY B.PROD_CLS_ID");

        if (linkType.equals("V")) {
            statement.setBigDecimal("UNIT_ID_2", unitId);
        }

        statement.setBigDecimal("PHY_WAREH_ID", physWarehId);
        statement.setBigDecimal("UNIT_ID", unitId);
        statement.setString("STB_NUM", stbNum);

        RecordSet rs = new RecordSet();

        RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);

        BigDecimal lastLgcWarehId = Global.UNKNOWN_ID;

        HashSet<BigDecimal> set = null;

        for (int i = 0; i < rs.recordCount(); i++) {
            Record record = rs.getRecord(i);
            BigDecimal lgcWarehId = record.getField("LGC_WAREH_ID").isNull() ? null : record.getField("LGC_WAREH_ID").getNumber();

            // A class with no matching logical warehouse falls back to the default; with no
            // default the whole mapping fails.
            if (lgcWarehId == null) {
                if (defaultLgcWarehId == null) {
                    throw new Exception(bundle.getString("MSG_PRODUCT_HAS_NO_MATCHED_LOGICAL_WAREHOUSE"));
                }

                lgcWarehId = defaultLgcWarehId;
            }

            // Rows arrive ordered by product class, not by warehouse, so a warehouse seen earlier
            // is looked up in the map again rather than given a fresh set.
            if ((lastLgcWarehId.compareTo(lgcWarehId) != 0) || (set == null)) {
                // The lookup is skipped while consecutive rows share a warehouse, and set is null
                // only before the first row, so UNKNOWN_ID never has to match a real warehouse for
                // the first set to be fetched.
                lastLgcWarehId = lgcWarehId;
                set = map.get(lgcWarehId);

                if (set == null) {
                    set = new HashSet<BigDecimal>();

                    map.put(lgcWarehId, set);
                }
            }

            set.add(record.getField("PROD_CLS_ID").getNumber());
        }

        return map;
    }

    /**
     * Creates and pushes through a receipt or delivery note for each entry of list; each entry
     * holds link type, mode, receiving warehouse, receiving unit, transport unit, and optionally
     * product class ids and source warehouse.
     */
    private void createLinkedDocuments(BigDecimal unitId, String stbNum, ArrayList<Object[]> list, boolean checkPA)
            throws Exception {
        SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

        // The passkey state and owner are saved before elevation so the finally block can restore
        // exactly what the caller had.
        boolean hasPasskey = sysUserPaHome.hasPasskey();
        BigDecimal savedOwnerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

        try {
            // Elevated so the generated documents can be added and processed regardless of the
            // caller's own rights.
            sysUserPaHome.grantPasskey();

            GoodsReceiptNoteHome grnHome = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
            GoodsDeliveryNoteHome gdnHome = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
            CompanyHome compHome = WaiterFactory.getWaiter(CompanyHome.class);

            SysParameterHome parameterHome = WaiterFactory.getWaiter(SysParameterHome.class);

            String fsclWarehParam = parameterHome.getValue("FISCAL_STOCK_BILL_DOC_UNIT");

            VariantHolder errMsgHolder = new VariantHolder();

            VariantHolder dataSetsHolder;

            Object[] keyValues = new Object[] { unitId, stbNum };
            RecordSet[] dataSets;

            dataSetsHolder = new VariantHolder();
            // Four sets receive the header and detail levels of the source note; index 0 is the
            // header used as a template below.
            dataSetsHolder.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet() };

            if (!gdnHome.get(keyValues, dataSetsHolder, errMsgHolder)) {
                throw new Exception((String) errMsgHolder.value);
            }

            dataSets = (RecordSet[]) dataSetsHolder.value;

            RecordFormat format = dataSets[0].getFormat();

            // Delta sets over all product classes

            DeltaRecordSet[] fullDeltaSets;

            fullDeltaSets = new DeltaRecordSet[] { null, null, null, null };

            // Built once and reused for every entry without a product class filter.
            buildDeltaSets(dataSets, fullDeltaSets, null, checkPA);

            // Receipt note structure

            dataSetsHolder = new VariantHolder();
            dataSetsHolder.value = new RecordSet[] { new RecordSet(), null, null, null, null };

            if (!grnHome.getStructure(dataSetsHolder, errMsgHolder)) {
                throw new Exception((String) errMsgHolder.value);
            }

            RecordFormat rcvFormat = ((RecordSet[]) dataSetsHolder.value)[0].getFormat();

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare("SELECT FSCL_UNIT_ID, LOC_ADOPTED, DELIV_LOC_ID, RCV_LOC_ID, UID_ADOPTED FROM WAREH WHERE WAREH_ID = :WAREH_ID");

            // These header fields are left out of the copy because each generated document sets
            // its own parties.
            HashMap<String, BigDecimal> skipTranFields = new HashMap<String, BigDecimal>();

            skipTranFields.put("RCV_UNIT_ID", null);
            skipTranFields.put("RCV_WAREH_ID", null);
            skipTranFields.put("TRAN_UNIT_ID", null);

            dataSetsHolder = new VariantHolder();
            dataSetsHolder.value = new RecordSet();

            VariantHolder documentIdHolder = new VariantHolder();

            for (int i = 0; i < list.size(); i++) {
                BigDecimal ownerUnitId = unitId;

                Object[] params = list.get(i);
                String linkType = (String) params[0];
                String trnMode = (String) params[1];
                BigDecimal rcvWarehId = (BigDecimal) params[2];
                BigDecimal rcvUnitId = (BigDecimal) params[3];
                BigDecimal tranUnitId = (BigDecimal) params[4];
                HashSet<BigDecimal> prodClsIds = (HashSet<BigDecimal>) (params.length > 5 ? params[5] : null);
                BigDecimal srcWarehId = (BigDecimal) (params.length > 6 ? params[6] : null);

                // Delta sets restricted to the given product classes, if any

                DeltaRecordSet[] deltaSets;

                if (prodClsIds == null) {
                    deltaSets = fullDeltaSets;
                } else {
                    deltaSets = new DeltaRecordSet[] { null, null, null, null };

                    buildDeltaSets(dataSets, deltaSets, prodClsIds, checkPA);
                }

                // A company id given as the receiving warehouse is replaced by that company's
                // default transit warehouse when it has one.
                if (compHome.get(rcvWarehId, dataSetsHolder, errMsgHolder)) {
                    // Under fiscal unit ownership the company first becomes the owner; the
                    // warehouse row below may override it.
                    if (fsclWarehParam.equalsIgnoreCase("FISCAL")) {
                        ownerUnitId = rcvWarehId;
                    }

                    Record record = ((RecordSet) dataSetsHolder.value).getRecord(0);

                    if (!record.getField("DFLT_TRAN_WAREH_ID").isNull()) {
                        rcvWarehId = record.getField("DFLT_TRAN_WAREH_ID").getNumber();
                    }
                }

                String locAdopt = "F";
                BigDecimal delvLocId = null;
                BigDecimal rcvLocId = null;

                statement.setBigDecimal("WAREH_ID", rcvWarehId);

                ResultSet rs = statement.executeQuery();

                // With no warehouse row, locations stay off and the owner stays as decided above.
                if (rs.next()) {
                    if (fsclWarehParam.equalsIgnoreCase("FISCAL")) ownerUnitId = rs.getBigDecimal("FSCL_UNIT_ID");
                    locAdopt = rs.getString("LOC_ADOPTED");
                    delvLocId = rs.getBigDecimal("DELIV_LOC_ID");
                    rcvLocId = rs.getBigDecimal("RCV_LOC_ID");
                }

                rs.close();

                // The documents below are created on behalf of the owner unit

                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", ownerUnitId);

                // Generate add and action associated documents

                if (linkType.equals("R")) {
                    RecordSet rs2 = new RecordSet(rcvFormat);
                    Record r2 = rs2.append();

                    r2.copyFrom(dataSets[0].getRecord(0), skipTranFields);

                    r2.getField("UNIT_ID").setNumber(ownerUnitId);
                    r2.getField("WAREH_ID").setNumber(rcvWarehId);
                    r2.getField("LGC_WAREH_ID").clear();
                    r2.getField("DELIV_UNIT_ID").setNumber(rcvUnitId);
                    r2.getField("DELIV_WAREH_ID").setNumber(srcWarehId);
                    r2.getField("TRAN_UNIT_ID").setNumber(tranUnitId);
                    r2.getField("RCV_MODE").setString(trnMode);
                    r2.getField("BRDG_MODE").setString("D");
                    r2.getField("SRC_DOC_TYPE").setString("GDN");
                    r2.getField("SRC_DOC_UNIT_ID").setNumber(unitId);
                    r2.getField("SRC_DOC_NUM").setString(stbNum);
                    r2.getField("LOC_ADOPTED").setString(locAdopt);
                    // The receiving location is preferred, falling back to the delivery location.
                    r2.getField("LOC_ID").setNumber(rcvLocId != null ? rcvLocId : delvLocId);
                    // Box scheduling is forced on only where boxes are required by the copied
                    // header.
                    if (BoolStr.getBoolean(r2.getField("BOX_REQD").getString())) r2.getField("BOX_SCHD").setString("T");
                    r2.getField("ACPT_REQD").setString("F");
                    r2.getField("PA_REQD").setString("F");

                    r2.getField("BST_ADOPTED").setString("F");
                    r2.getField("AST_ADOPTED").setString("F");

                    r2.getField("UID_ADOPTED").setString("F");

                    r2.getField("ACPT_UID_REQD").setString("F");
                    r2.getField("PA_UID_REQD").setString("F");
                    r2.getField("BOX_UID_REQD").setString("F");

                    r2.post();

                    // Only the header level is replaced; the detail levels come from the shared or
                    // filtered delta sets.
                    deltaSets[0] = new DeltaRecordSet();

                    RecordSetHelper.saveToDeltaRecordSet(rs2, deltaSets[0]);

                    // Add, confirm and receive are chained; the first failure stops the rest and
                    // its message is raised.
                    if (!grnHome.add(null, deltaSets, documentIdHolder, null, errMsgHolder)
                            || !grnHome.confirm(documentIdHolder.value, null, errMsgHolder)
                            || !grnHome.receive(documentIdHolder.value, null, errMsgHolder)) {
                        throw new Exception((String) errMsgHolder.value);
                    }
                }

                if (linkType.equals("D")) {
                    RecordSet rs2 = new RecordSet(format);
                    Record r2 = rs2.append();

                    r2.copyFrom(dataSets[0].getRecord(0), skipTranFields);

                    r2.getField("UNIT_ID").setNumber(ownerUnitId);
                    r2.getField("WAREH_ID").setNumber(rcvWarehId);
                    r2.getField("LGC_WAREH_ID").clear();
                    r2.getField("RCV_UNIT_ID").setNumber(rcvUnitId);

                    if (dataSets[0].getRecord(0).getField("WAREH_ID").getNumber().compareTo(rcvWarehId) == 0
                            || rcvUnitId == null
                            || dataSets[0].getRecord(0).getField("RCV_UNIT_ID").getNumber().compareTo(rcvUnitId) != 0) {
                        r2.getField("RCV_WAREH_ID").clear();
                    }

                    r2.getField("RCV_WAREH_ID").setNumber(srcWarehId);
                    r2.getField("TRAN_UNIT_ID").setNumber(tranUnitId);
                    r2.getField("DELIV_MODE").setString(trnMode);
                    r2.getField("BRDG_MODE").setString("D");
                    r2.getField("SRC_DOC_TYPE").setString("GDN");
                    r2.getField("SRC_DOC_UNIT_ID").setNumber(unitId);
                    r2.getField("SRC_DOC_NUM").setString(stbNum);
                    r2.getField("LOC_ADOPTED").setString(locAdopt);

                    // The location is set only when the new note delivers from a different
                    // warehouse than the source.
                    if (dataSets[0].getRecord(0).getField("WAREH_ID").getNumber().compareTo(rcvWarehId) != 0) {
                        r2.getField("LOC_ID").setNumber(rcvLocId != null ? rcvLocId : delvLocId);
                    }

                    if (BoolStr.getBoolean(r2.getField("BOX_REQD").getString())) r2.getField("BOX_SCHD").setString("T");
                    r2.getField("PICK_REQD").setString("F");
                    r2.getField("RCK_REQD").setString("F");

                    r2.getField("VEH_REQD").setString("F");
                    r2.getField("CNSN_REQD").setString("F");

                    r2.getField("BST_ADOPTED").setString("F");
                    r2.getField("AST_ADOPTED").setString("F");

                    r2.getField("UID_ADOPTED").setString("F");

                    r2.getField("PICK_UID_REQD").setString("F");
                    r2.getField("RCK_UID_REQD").setString("F");
                    r2.getField("BOX_UID_REQD").setString("F");

                    r2.post();

                    deltaSets[0] = new DeltaRecordSet();

                    RecordSetHelper.saveToDeltaRecordSet(rs2, deltaSets[0]);

                    // Add, confirm and deliver are chained; the first failure stops the rest and
                    // its message is raised.
                    if (!gdnHome.add(null, deltaSets, documentIdHolder, null, errMsgHolder)
                            || !gdnHome.confirm(documentIdHolder.value, null, errMsgHolder)
                            || !gdnHome.deliver(documentIdHolder.value, null, errMsgHolder)) {
                        throw new Exception((String) errMsgHolder.value);
                    }
                }
            }

            statement.close();
        } finally {
            // Revoked only if the caller did not hold a passkey before, so an existing grant is
            // kept.
            if (!hasPasskey) sysUserPaHome.revokePasskey();

            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", savedOwnerId);
        }
    }

    /**
     * Header query for a delivery note: an STB row joined one-to-one with its GDN row on unit and
     * number, so a note with no GDN row is not returned. No WHERE or ORDER BY is included; callers
     * must append the filter and ordering.
     */
    private static final String deliveryNoteHeaderSql =
        "SELECT A1.UNIT_ID, A11.UNIT_CODE, A11.UNIT_NAME, A1.STB_NUM,"
        + " A1.DOC_DATE, A1.FSCL_DATE, A1.WAREH_ID, A12.UNIT_NUM AS WAREH_NUM,"
        + " A13.UNIT_NAME AS WAREH_NAME, A1.FSCL_UNIT_ID, A14.UNIT_CODE"
        + " AS FSCL_UNIT_CODE, A14.UNIT_NAME AS FSCL_UNIT_NAME, A1.COST_GRP_ID," 
        + " A1.TRAN_UNIT_ID, A33.UNIT_NUM AS TRAN_UNIT_NUM, A34.UNIT_NAME AS"
        + " TRAN_UNIT_NAME, A1.LGC_WAREH_ID, A35.UNIT_NUM AS LGC_WAREH_NUM,"
        + " A36.UNIT_NAME AS LGC_WAREH_NAME, A1.DR_TYPE, A1.SRC_DOC_TYPE,"
        + " A1.SRC_DOC_UNIT_ID, A15.UNIT_CODE AS SRC_DOC_UNIT_CODE, A15.UNIT_NAME"
        + " AS SRC_DOC_UNIT_NAME, A1.SRC_DOC_NUM, A1.CNTR_NUM, A1.LDG_STB_NUM,"        
        + " A1.INST_STL, A1.BRDG_MODE, A1.LOC_ADOPTED,"
        + " A1.LOC_ID, A16.LOC_NUM, A1.CLN_AREA_ID, CA.CLN_AREA_NUM,"
        + " CA.CLN_AREA_NAME, CA.OPT_ALLOC, A1.BXI_ENABLED, A1.BOX_REQD,"
        + " A1.BOX_SCHD, A10.BST_ADOPTED, A10.AST_ADOPTED, A10.UID_ADOPTED," 
        + " A10.PICK_UID_REQD, A10.RCK_UID_REQD, A10.BOX_UID_REQD,"
        + " A1.TTL_EXPD_QTY, A1.TTL_QTY, A1.TTL_EXPD_BOX, A1.TTL_BOX,"
        + " A1.TTL_PACK, A1.TTL_VAL, A1.TTL_RWD, A1.TTL_TAX, A1.TTL_MKV,"
        + " A1.TTL_COST, A1.TTL_WGT, A1.FSCL_DATE_APTD, A1.COST_CHG, A1.POST_CTRL,"
        + " A1.OPR_ID, A17.PRSNL_NUM AS OPR_NUM, A18.FULL_NAME AS OPR_NAME,"
        + " A1.OP_TIME, A1.EFFECTIVE, A1.SUSPENDED, A1.CANCELLED,"
        + " A1.REMARKS, A2.GDN_NUM, A2.DELIV_MODE, A2.FSCL_DELIV_MODE,"
        + " A2.DELIV_RSN, A2.RCV_UNIT_ID, A21.UNIT_CODE AS RCV_UNIT_CODE,"
        + " A21.UNIT_NAME AS RCV_UNIT_NAME, A2.RCV_WAREH_ID,"
        + " A23.UNIT_CODE AS RCV_WAREH_CODE, B23.UNIT_NUM AS RCV_WAREH_NUM,"
        + " A23.UNIT_NAME AS RCV_WAREH_NAME, A2.RCV_FSCL_UNIT_ID,"
        + " A24.UNIT_CODE AS RCV_FSCL_UNIT_CODE, A24.UNIT_NAME"
        + " AS RCV_FSCL_UNIT_NAME, A2.DELIV_MTHD, A2.DELIV_PSTD, A2.DELIV_PVN,"
        + " A2.DELIV_CTY, A2.DELIV_DIST, A2.DELIV_ADDR,"
        + " A2.RCVR_NAME, A2.RCVR_TEL_NUM, A2.PICK_REQD, A2.RCK_REQD, A2.VEH_REQD,"
        + " A2.VWC_NUM, A2.CNSN_REQD, A2.CSB_NUM, A2.FTCHR_ID,"
        + " A25.PRSNL_NUM AS FTCHR_NUM, A26.FULL_NAME AS FTCHR_NAME,"
        + " A2.FTCH_ST_TIME, A2.FTCH_FIN_TIME, A2.DLVR_ID,"
        + " A27.PRSNL_NUM AS DLVR_NUM, A28.FULL_NAME AS DLVR_NAME,"
        + " A2.DELIV_TIME, A2.CNGNR_ID, A29.PRSNL_NUM AS CNGNR_NUM,"
        + " A210.FULL_NAME AS CNGNR_NAME, A2.CNSN_TIME, A2.END_UNIT_ID,"
        + " A30.UNIT_CODE AS END_UNIT_CODE, A30.UNIT_NAME AS END_UNIT_NAME,"
        + "A2.END_WAREH_ID, A31.UNIT_NUM AS END_WAREH_NUM, A32.UNIT_NAME AS"
        + " END_WAREH_NAME,"
        + "A1.REVERSED, A1.IS_REV, A1.ORG_STB_NUM, A2.PROGRESS"
        + " FROM (((((((((((((((((((((((((((((STB A1 INNER"
        + " JOIN GDN A2 ON (A1.UNIT_ID = A2.UNIT_ID AND A1.STB_NUM ="
        + " A2.GDN_NUM)) LEFT OUTER JOIN WAREH A10 ON (A1.WAREH_ID = A10.WAREH_ID))"
        + " INNER JOIN SYS_UNIT A11 ON (A1.UNIT_ID = A11.UNIT_ID))"
        + " LEFT OUTER JOIN SYS_UNIT_OWNER A12 ON (A10.WAREH_ID = A12.UNIT_ID"
        + " AND A10.OWNER_ID = A12.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT A13"
        + " ON (A1.WAREH_ID = A13.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A14"
        + " ON (A1.FSCL_UNIT_ID = A14.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A15"
        + " ON (A1.SRC_DOC_UNIT_ID = A15.UNIT_ID)) LEFT OUTER JOIN WAREH_LOC A16"
        + " ON (A1.WAREH_ID = A16.WAREH_ID AND A1.LOC_ID = A16.LOC_ID))"
        + " LEFT OUTER JOIN SYS_PRSNL_OWNER A17 ON (A1.OPR_ID = A17.PRSNL_ID"
        + " AND A1.UNIT_ID = A17.OWNER_ID))"
        + " LEFT OUTER JOIN SYS_PRSNL A18 ON (A1.OPR_ID = A18.PRSNL_ID))"
        + " LEFT OUTER JOIN SYS_UNIT A21 ON (A2.RCV_UNIT_ID = A21.UNIT_ID))"
        + " LEFT OUTER JOIN SYS_UNIT A23 ON (A2.RCV_WAREH_ID = A23.UNIT_ID))"
        + " LEFT OUTER JOIN SYS_UNIT_OWNER B23 ON (A2.RCV_WAREH_ID = B23.UNIT_ID" 
        + " AND A2.RCV_UNIT_ID = B23.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT A24"
        + " ON (A2.RCV_FSCL_UNIT_ID = A24.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A25"
        + " ON (A2.FTCHR_ID = A25.PRSNL_ID AND A2.UNIT_ID = A25.OWNER_ID))"
        + " LEFT OUTER JOIN SYS_PRSNL A26 ON (A2.FTCHR_ID = A26.PRSNL_ID))"
        + " LEFT OUTER JOIN SYS_PRSNL_OWNER A27 ON (A2.DLVR_ID = A27.PRSNL_ID"
        + " AND A2.UNIT_ID = A27.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A28"
        + " ON (A2.DLVR_ID = A28.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A29"
        + " ON (A2.CNGNR_ID = A29.PRSNL_ID AND A2.UNIT_ID = A29.OWNER_ID))"
        + " LEFT OUTER JOIN SYS_PRSNL A210 ON (A2.CNGNR_ID = A210.PRSNL_ID))"
        + " LEFT OUTER JOIN SYS_UNIT A30 ON (A2.END_UNIT_ID = A30.UNIT_ID))"
        + " LEFT OUTER JOIN WAREH B ON (A2.END_WAREH_ID = B.WAREH_ID))"
        + " LEFT OUTER JOIN SYS_UNIT_OWNER A31 ON (B.OWNER_ID = A31.OWNER_ID"
        + " AND B.WAREH_ID = A31.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A32"
        + " ON (A2.END_WAREH_ID = A32.UNIT_ID))"
        + " LEFT OUTER JOIN SYS_UNIT_OWNER A33 ON (A1.UNIT_ID = A33.OWNER_ID"
        + " AND A1.TRAN_UNIT_ID = A33.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A34"
        + " ON (A1.TRAN_UNIT_ID = A34.UNIT_ID))"
        + " LEFT OUTER JOIN SYS_UNIT_OWNER A35 ON (A1.UNIT_ID = A35.OWNER_ID"
        + " AND A1.LGC_WAREH_ID = A35.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A36"
        + " ON (A1.LGC_WAREH_ID = A36.UNIT_ID))"
        + " LEFT OUTER JOIN CLN_AREA CA ON (A1.CLN_AREA_ID = CA.CLN_AREA_ID))";
               

    /**
     * Detail lines of a note from STB_DTL, with product and product class data. Both joins are
     * outer, so a line whose product or class is missing still returns with nulls there. The
     * caller supplies the filter and ordering.
     */
    private static final String deliveryNoteDetailSql =
    
        "SELECT B.PROD_ID, B1.PROD_CODE, B2.PROD_CLS_ID, B2.PROD_CLS_CODE,"
        + " B2.PROD_NAME, B2.UID_ADOPTED, B2.QTY_DIGIT, B1.COLOR_ID,"
        + " B1.EDITION, B2.SPEC_GRP_ID, B1.SPEC_ID, "
        + " B.LINE_NUM, B.ROW_NUM, B.UNIT_PRICE, B.DISC_RATE,"
        + " B.FNL_PRICE, B.TAX_RATE, B.EXPD_QTY, B.QTY, B.VAL,"
        + " B.RWD, B.TAX, B.MK_UNIT_PRICE,"
        + " B.MKV, B.APP_PRICE, B1.INNER_BC, B1.INTL_BC,"
        + " B.UNIT_COST, B.COST, B.REMARKS"
        + " FROM ((STB_DTL B LEFT OUTER JOIN"
        + " PRODUCT B1 ON (B.PROD_ID = B1.PROD_ID))"
        + " LEFT OUTER JOIN PROD_CLS B2"
        + " ON (B1.PROD_CLS_ID = B2.PROD_CLS_ID))  "; 


    /**
     * Box item rows take their prices from STB_DTL rolled up per unit, document and product class,
     * so each box line joins at most one price row. MAX is taken per column, so if the products in
     * one class carry different prices on the same document, the figures can come from different
     * detail lines.
     */
    private static final String deliveryNoteBoxItemSql =
    
        "SELECT B.PROD_CLS_ID, B1.PROD_CLS_CODE, B1.PROD_NAME,"
        + " B1.UID_ADOPTED, B1.QTY_DIGIT, B.COLOR_ID, B.EDITION,"
        + " B1.SPEC_GRP_ID, B.EGN_STR, B.LINE_NUM, B.SAT_ID,"        
        + " D.SAT_NUM, B.UNIT_QTY, B.EXPD_BOX, B.BOX,"        
        + " G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME,"        
        + " B.REMARKS, C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE,"
        + " C.TAX_RATE, C.MK_UNIT_PRICE, C.APP_PRICE, C.UNIT_COST"        
        + " FROM ((((STB_BXI B LEFT OUTER JOIN PROD_CLS B1"        
        + " ON (B.PROD_CLS_ID = B1.PROD_CLS_ID))"
        + " LEFT OUTER JOIN (SELECT A.UNIT_ID, A.STB_NUM, B.PROD_CLS_ID,"
        + " MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE,"        
        + " MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE)"
        + " AS TAX_RATE, MAX(A.APP_PRICE) AS APP_PRICE,"        
        + " MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE,"        
        + " MAX(A.UNIT_COST) AS UNIT_COST"
        + " FROM STB_DTL A INNER JOIN PRODUCT B"
        + " ON (A.PROD_ID = B.PROD_ID) GROUP BY A.UNIT_ID,"
        + " A.STB_NUM, B.PROD_CLS_ID)"
        + " C ON (B.UNIT_ID = C.UNIT_ID AND B.STB_NUM = C.STB_NUM"        
        + " AND B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN SAT D"       
        + " ON (B.SAT_ID = D.SAT_ID)) LEFT OUTER"
        + " JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR,"        
        + " '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR,"        
        + " $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) "; 

    /**
     * Box lines of a note, with the box's own product class, colour, edition, SAT and BXI flag. A
     * box code missing from BOX still yields a row with nulls in those columns because of the
     * outer join.
     */
    private static final String deliveryNoteBoxSql =
    
        "SELECT A.BOX_CODE, A.LINE_NUM, A.EXPD_BOX, A.BOX,"
        + " B.BXI_ENABLED, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION,"
        + " B.EGN_STR, B.SAT_ID FROM (STB_BOX A LEFT OUTER JOIN BOX B"
        + " ON (A.BOX_CODE= B.BOX_CODE))"; 

    /**
     * UID rows recorded against a note. Unfiltered, so the caller must add the document key.
     */
    private static final String STB_UID_QUERY =
        "SELECT A.PROD_UID, A.PROD_ID, A.QTY" 
        + " FROM STB_UID A" ;

    /**
     * Reverses the delivery of one goods delivery note. o must be an Object[] of {unit ID, note
     * number}; the same number keys both GDN and STB. Returns true on success, or the note
     * reloaded through get when variantholder is non-null. On any failure it writes the message
     * into variantholder1, marks the transaction for rollback and returns false.
     */
    public boolean reverseDeliver(Object key, VariantHolder<Object> result,
            VariantHolder<String> message) {
        try {
            Object keyFields[] = (Object[]) key;
            BigDecimal unitId = (BigDecimal) keyFields[0];
            String gdnNum = (String) keyFields[1];
            NamedStatement namedstatement;
            SysParameterHome sysparameterhome = WaiterFactory
                    .getWaiter(com.jalratro.workbench.config.homeintf.SysParameterHome.class);
            namedstatement = new NamedStatement(TxUnit.getConnection());
            // With STOCK_BILL_REVERSE_MODE set to R, the note is not rolled back in place. It is
            // marked REVERSED, and a reversing note plus a fresh copy are created further down.
            // Most stock, cost and account steps below are skipped in that mode through !reverseMode.
            boolean reverseMode = sysparameterhome
                    .getValue("STOCK_BILL_REVERSE_MODE")
                    .equalsIgnoreCase("R");
            // This no-op update locks the GDN row for the rest of the transaction and proves the
            // row exists. Zero rows means there is no such note, so the method fails before doing
            // any work.
            namedstatement
                    .prepare("UPDATE GDN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
            namedstatement.setBigDecimal("UNIT_ID", unitId);
            namedstatement.setString("GDN_NUM", gdnNum);
            if (namedstatement.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel
                                .getDefault()
                                .getSentence(
                                        "MSG_DOC_CAN_NOT_REVERSE_DELIVER"), DataModel.getDefault()
                                .getCaption("GDN"), gdnNum));
            // Locks the matching STB row the same way. Both rows must exist before the joined
            // query below reads them.
            namedstatement
                    .prepare("UPDATE STB SET EFFECTIVE = EFFECTIVE WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            namedstatement.setBigDecimal("UNIT_ID", unitId);
            namedstatement.setString("STB_NUM", gdnNum);
            if (namedstatement.executeUpdate() == 0)
                throw new IllogicException(MessageFormat.format(DataModel
                                .getDefault()
                                .getSentence(
                                        "MSG_DOC_CAN_NOT_REVERSE_DELIVER"), DataModel.getDefault()
                                .getCaption("GDN"), gdnNum));
            // This extension hook runs after both rows are locked but before any state changes, so
            // a hook can still veto by throwing.
            WedgeManager
                    .run((new StringBuilder(String.valueOf(
                            GoodsDeliveryNoteWaiter.class.getName())))
                                .append(".beforeReverseDeliver").toString(), key);
            namedstatement
                    .prepare(new StringBuilder("SELECT ")
                                    .append("A.WAREH_ID, ")
                                    .append("A.LGC_WAREH_ID, ")
                                    .append("A.LOC_ID, ")
                                    .append("A.LOC_ADOPTED AS STB_LOC_ADOPTED, ")
                                    .append("C.LOC_ADOPTED, ")
                                    .append("A.FSCL_DATE, ")
                                    .append("A.DR_TYPE, ")
                                    .append("B.FSCL_DELIV_MODE, ")
                                    .append("B.DELIV_MODE, ")
                                    .append("A.INST_STL, ")
                                    .append("A.BRDG_MODE, ")
                                    .append("A.EFFECTIVE, ")
                                    .append("A.FSCL_UNIT_ID, ")
                                    .append("A.COST_GRP_ID, ")
                                    .append("B.RCV_UNIT_ID, ")
                                    .append("B.RCV_FSCL_UNIT_ID, ")
                                    .append("B.RCV_WAREH_ID, ").append("A.TRAN_UNIT_ID, ")
                                    .append("A.HLDN_WAREH_ID, ")
                                    .append("A.HLDN_COST_GRP_ID, ").append("A.TTL_VAL, ")
                                    .append("A.TTL_RWD, ")
                                    .append("A.SRC_DOC_TYPE, ")
                                    .append("A.SRC_DOC_UNIT_ID, ").append("A.SRC_DOC_NUM, ")
                                    .append("A.CNTR_NUM, ")
                                    .append("A.FSCL_DATE_APTD, ").append("C.STK_ADOPTED, ")
                                    .append("C.UID_ADOPTED, ").append("C.OWNER_ID AS WAREH_OWNER_ID,")
                                    .append("$IIF$(A.LGC_WAREH_ID IS NULL OR A.LGC_WAREH_ID = ").append(Global.UNKNOWN_ID)
                                    .append(", C.FSCL_UNIT_ID, E.FSCL_UNIT_ID) AS WAREH_FSCL_UNIT_ID, ")
                                    .append("A.BXI_ENABLED, ").append("A.BOX_REQD, ").append("B.PICK_REQD, ")
                                    .append("B.RCK_REQD, ").append("A.BOX_SCHD, ")
                                    .append("B.PROGRESS, ").append("A.REMARKS ")
                                    .append("FROM (((STB A ").append("INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)) ")
                                    .append("INNER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID)) ")
                                    .append("LEFT OUTER JOIN WAREH E ON (A.LGC_WAREH_ID = E.WAREH_ID)) ").append("WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM").toString());
            namedstatement.setBigDecimal("UNIT_ID", unitId);
            namedstatement.setString("STB_NUM", gdnNum);
            ResultSet resultset = namedstatement.executeQuery();
            // The result of next() is not checked. The two lock updates above have already shown
            // that the STB row and the GDN row exist.
            resultset.next();
            BigDecimal lgcWarehId = resultset
                    .getBigDecimal("LGC_WAREH_ID");
            BigDecimal fsclUnitId = resultset.getBigDecimal("FSCL_UNIT_ID");
            BigDecimal costGrpId = resultset.getBigDecimal("COST_GRP_ID");
            BigDecimal rcvFsclUnitId = resultset
                    .getBigDecimal("RCV_FSCL_UNIT_ID");
            BigDecimal rcvUnitId = resultset.getBigDecimal("RCV_UNIT_ID");
            BigDecimal rcvWarehId = resultset.getBigDecimal("RCV_WAREH_ID");
            String fsclDelivMode = resultset.getString("FSCL_DELIV_MODE");
            String delivMode = resultset.getString("DELIV_MODE");
            boolean stkAdopted = BoolStr.getBoolean(resultset.getString("STK_ADOPTED"));
            boolean uidAdopted = BoolStr.getBoolean(resultset.getString("UID_ADOPTED"));
            boolean effective = BoolStr.getBoolean(resultset.getString("EFFECTIVE"));
            BigDecimal warehFsclUnitId = resultset
                    .getBigDecimal("WAREH_FSCL_UNIT_ID");
            boolean pickReqd = BoolStr.getBoolean(resultset.getString("PICK_REQD"));
            boolean rckReqd = BoolStr.getBoolean(resultset.getString("RCK_REQD"));
            boolean boxSchd = BoolStr.getBoolean(resultset.getString("BOX_SCHD"));
            boolean boxReqd = BoolStr.getBoolean(resultset.getString("BOX_REQD"));
            boolean fsclDateAptd = BoolStr.getBoolean(resultset.getString("FSCL_DATE_APTD"));
            BigDecimal warehId = resultset.getBigDecimal("WAREH_ID");
            BigDecimal ttlVal = resultset.getBigDecimal("TTL_VAL");
            String drType = resultset.getString("DR_TYPE");
            BigDecimal ttlRwd = resultset.getBigDecimal("TTL_RWD");
            boolean instStl = BoolStr.getBoolean(resultset.getString("INST_STL"));
            boolean locAdopted = BoolStr.getBoolean(resultset.getString("LOC_ADOPTED"));
            boolean stbLocAdopted = BoolStr.getBoolean(resultset.getString("STB_LOC_ADOPTED"));
            BigDecimal locId = resultset.getBigDecimal("LOC_ID");
            Date fsclDate = resultset.getDate("FSCL_DATE");
            BigDecimal tranUnitId = resultset
                    .getBigDecimal("TRAN_UNIT_ID");
            BigDecimal hldnWarehId = resultset
                    .getBigDecimal("HLDN_WAREH_ID");
            BigDecimal hldnCostGrpId = resultset
                    .getBigDecimal("HLDN_COST_GRP_ID");
            String brdgMode = resultset.getString("BRDG_MODE");
            String srcDocType = resultset.getString("SRC_DOC_TYPE");
            BigDecimal srcDocUnitId = resultset.getBigDecimal("SRC_DOC_UNIT_ID");
            String srcDocNum = resultset.getString("SRC_DOC_NUM");
            String cntrNum = resultset.getString("CNTR_NUM");
            String remarks = resultset.getString("REMARKS");
            resultset.close();
            SysUserPaHome sysuserpahome = WaiterFactory
                    .getWaiter(com.jalratro.workbench.security.homeintf.SysUserPaHome.class);
            // Permission is checked against the physical warehouse (WAREH_ID), not the unit.
            if (!sysuserpahome.validate(null,
                    "GOODS_DELIVERY_NOTE_UNDELIVER", warehId,
                    message))
                throw new Exception(message.value);
            String s30 = null;
            BigDecimal bigdecimal30 = null;
            BigDecimal bigdecimal38 = null;
            // A null LGC_WAREH_ID means no logical warehouse, and nothing is looked up. UNKNOWN_ID
            // means the note was split over several logical warehouses. In that case the cluster's
            // allocation mode and default logical warehouse are also read for
            // mapProdClsByLgcWareh. Either way, the balance warehouse of the cluster must exist.
            if (lgcWarehId != null)
                if (lgcWarehId.compareTo(Global.UNKNOWN_ID) == 0) {
                    namedstatement
                            .prepare("SELECT BAL_WAREH_ID, LWA_MODE, DFLT_LGC_WAREH_ID FROM WAREH_CLU WHERE PHY_WAREH_ID = :PHY_WAREH_ID");
                    namedstatement.setBigDecimal("PHY_WAREH_ID",
                            warehId);
                    ResultSet resultset25 = namedstatement.executeQuery();
                    if (!resultset25.next())
                        throw new Exception(
                                bundle.getString("MSG_INVALID_LOGICAL_WAREHOUSE"));
                    bigdecimal30 = resultset25.getBigDecimal("BAL_WAREH_ID");
                    s30 = resultset25.getString("LWA_MODE");
                    bigdecimal38 = resultset25
                            .getBigDecimal("DFLT_LGC_WAREH_ID");
                    resultset25.close();
                } else {
                    namedstatement
                            .prepare("SELECT B.BAL_WAREH_ID FROM WAREH_CLU_DTL A INNER JOIN WAREH_CLU B ON (A.PHY_WAREH_ID = B.PHY_WAREH_ID) WHERE A.PHY_WAREH_ID = :PHY_WAREH_ID AND A.LGC_WAREH_ID = :LGC_WAREH_ID");
                    namedstatement.setBigDecimal("PHY_WAREH_ID",
                            warehId);
                    namedstatement.setBigDecimal("LGC_WAREH_ID",
                            lgcWarehId);
                    ResultSet resultset28 = namedstatement.executeQuery();
                    if (!resultset28.next())
                        throw new Exception(
                                bundle.getString("MSG_INVALID_LOGICAL_WAREHOUSE"));
                    bigdecimal30 = resultset28.getBigDecimal("BAL_WAREH_ID");
                    resultset28.close();
                }
            // A missing receiving fiscal unit falls back to the receiving unit itself.
            if (rcvFsclUnitId == null && rcvUnitId != null)
                rcvFsclUnitId = rcvUnitId;
            // The counterparty is the transit unit when one is set, otherwise the receiving fiscal
            // unit.
            BigDecimal bigdecimal31 = tranUnitId != null ? tranUnitId
                    : rcvFsclUnitId;
            // An inter-unit transfer to a different fiscal unit is re-classed as a commission mode
            // when the partner agreement defaults to commission. It becomes CMSL when the
            // counterparty is a registered vendee of this fiscal unit, and CDPR otherwise. This delivMode
            // value drives the later commission-receipt and linked-document branches.
            if ((delivMode.equals("ITOD") || delivMode.equals("ITRT") || delivMode.equals("TRAN"))
                    && bigdecimal31 != null
                    && bigdecimal31.compareTo(fsclUnitId) != 0
                    && fsclDelivMode.equals("TRAN")) {
                if (WaiterFactory
                        .getWaiter(com.jalratro.crosslink.sales.document.homeintf.VendeeHome.class)
                        .get(
                                new Object[] { bigdecimal31, fsclUnitId },
                                new VariantHolder(), message)) {
                    PsAgreementHome psagreementhome1 = WaiterFactory
                            .getWaiter(com.jalratro.crosslink.partner.document.homeintf.PsAgreementHome.class);
                    VariantHolder variantholder5 = new VariantHolder();
                    variantholder5.value = new RecordSet();
                    if (psagreementhome1.getByVender(fsclUnitId,
                            bigdecimal31, variantholder5, message)) {
                        RecordSet recordset1 = (RecordSet) variantholder5.value;
                        if (BoolStr.getBoolean(recordset1.getRecord(0)
                                .getField("DFLT_IS_CMS").getString()))
                            delivMode = "CMSL";
                    }
                } else {
                    PsAgreementHome psagreementhome1 = WaiterFactory
                            .getWaiter(com.jalratro.crosslink.partner.document.homeintf.PsAgreementHome.class);
                    VariantHolder variantholder6 = new VariantHolder();
                    variantholder6.value = new RecordSet();
                    if (psagreementhome1.getByVendee(fsclUnitId,
                            bigdecimal31, variantholder6, message)) {
                        RecordSet recordset2 = (RecordSet) variantholder6.value;
                        if (BoolStr.getBoolean(recordset2.getRecord(0)
                                .getField("DFLT_IS_CMS").getString()))
                            delivMode = "CDPR";
                    }
                }
            }
            // After this step, bigdecimal12 is the party on the other side and bigdecimal31 is the
            // party used for the current account. For the commission modes the account party
            // becomes the note's own fiscal unit, and bigdecimal12 keeps the counterparty. For all
            // other modes bigdecimal12 is set to the own fiscal unit instead.
            BigDecimal bigdecimal12 = bigdecimal31;
            if (delivMode.equals("CMSL") || delivMode.equals("CDPR"))
                bigdecimal31 = fsclUnitId;
            else
                bigdecimal12 = fsclUnitId;
            // The warehouse's fiscal unit must still equal the note's fiscal unit. If the
            // warehouse has moved to another fiscal unit, reversing would post stock to the wrong
            // books.
            if (warehFsclUnitId != null
                    && fsclUnitId.compareTo(warehFsclUnitId) != 0)
                throw new IllogicException(MessageFormat.format(DataModel
                                .getDefault()
                                .getSentence(
                                        "MSG_DOC_CAN_NOT_REVERSE_DELIVER"), DataModel.getDefault()
                                .getCaption("GDN"), gdnNum));
            // Location adoption recorded on the note must match the warehouse's current setting.
            // If it was switched on or off after delivery, the location-level stock rows cannot be
            // matched.
            if (stbLocAdopted ^ locAdopted)
                throw new IllogicException(MessageFormat.format(bundle
                        .getString("MSG_LOC_ADOPTED_IS_CHANGED"), warehId));
            if (locAdopted && locId == null)
                throw new IllogicException(MessageFormat.format(DataModel
                                .getDefault().getSentence(
                                        "MSG_ITEM_HAS_NOT_BEEN_SET"), DataModel.getDefault()
                                .getCaption("DELIV_LOC")));
            String newProgress;
            // Target progress after reversal. It is CN (back to confirmed) only when no picking
            // and no rechecking is required, and boxing is either not required or already
            // scheduled. Otherwise it is FD, so those downstream steps must be redone.
            if (!pickReqd && !rckReqd && (!boxReqd || boxSchd))
                newProgress = "CN";
            else
                newProgress = "FD";
            if (!reverseMode) {
                // The update only matches a note still in DD (delivered) whose STB is not
                // suspended, cancelled, a reversal or already reversed. Zero rows means another
                // transaction changed the state after the lock.
                namedstatement
                        .prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS, DLVR_ID = NULL, DELIV_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS AND EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND IS_REV = :IS_REV AND REVERSED = :REVERSED)");
                namedstatement.setBigDecimal("UNIT_ID", unitId);
                namedstatement.setString("GDN_NUM", gdnNum);
                namedstatement.setString("PROGRESS", "DD");
                namedstatement.setString("SUSPENDED", "F");
                namedstatement.setString("CANCELLED", "F");
                namedstatement.setString("IS_REV", "F");
                namedstatement.setString("REVERSED", "F");
                namedstatement.setString("NEW_PROGRESS", newProgress);
                if (namedstatement.executeUpdate() == 0)
                    throw new IllogicException(MessageFormat.format(DataModel
                                    .getDefault().getSentence(
                                            "MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
                                    DataModel.getDefault().getCaption("GDN"),
                                    gdnNum));
                // A note merged into a ledger note (LDG_STB_NUM set) matches no row here, so it
                // cannot be un-delivered on its own.
                namedstatement
                        .prepare("UPDATE STB SET EFFECTIVE = :NEW_EFFECTIVE, FSCL_DATE = :FSCL_DATE WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND LDG_STB_NUM IS NULL");
                namedstatement.setBigDecimal("UNIT_ID", unitId);
                namedstatement.setString("STB_NUM", gdnNum);
                namedstatement.setString("NEW_EFFECTIVE", "F");
                // The fiscal date is kept only when it was set by hand (FSCL_DATE_APTD). Otherwise
                // it is cleared, so the next delivery assigns a new one.
                if (fsclDateAptd)
                    namedstatement.setDate("FSCL_DATE", new java.sql.Date(
                            fsclDate.getTime()));
                else
                    namedstatement.setDate("FSCL_DATE", null);
                if (namedstatement.executeUpdate() == 0)
                    throw new IllogicException(MessageFormat.format(DataModel
                                    .getDefault().getSentence(
                                            "MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
                                    DataModel.getDefault().getCaption("GDN"),
                                    gdnNum));
            } else {
                // In reverse mode only the REVERSED flag is set, under the same state guard as
                // above. The GDN must still be in DD.
                namedstatement
                        .prepare("UPDATE STB SET REVERSED = :NEW_REVERSED WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND IS_REV = :IS_REV AND REVERSED = :REVERSED AND EXISTS (SELECT 1 FROM GDN WHERE UNIT_ID = STB.UNIT_ID AND GDN_NUM = STB.STB_NUM AND PROGRESS = :PROGRESS)");
                namedstatement.setBigDecimal("UNIT_ID", unitId);
                namedstatement.setString("STB_NUM", gdnNum);
                namedstatement.setString("PROGRESS", "DD");
                namedstatement.setString("SUSPENDED", "F");
                namedstatement.setString("CANCELLED", "F");
                namedstatement.setString("IS_REV", "F");
                namedstatement.setString("REVERSED", "F");
                namedstatement.setString("NEW_REVERSED", "T");
                if (namedstatement.executeUpdate() == 0)
                    throw new IllogicException(MessageFormat.format(DataModel
                                    .getDefault().getSentence(
                                            "MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
                                    DataModel.getDefault().getCaption("GDN"),
                                    gdnNum));
            }
            boolean shopDeferredSettle = false;
            // For shop customer orders with deferred settlement enabled, the flag stays on only if
            // the warehouse is also a shop (has a SHOP row). Product-UID stock is then left
            // untouched.
            if (srcDocType != null && srcDocType.equals("CDO")) {
                shopDeferredSettle = BoolStr
                        .getBoolean(
                                sysparameterhome
                                .getValue(
                                        "SHOP_CUSTOMER_ORDER_LOGISTICS_DEFERRED_SETTLE_ENABLED"));
                if (shopDeferredSettle) {
                    namedstatement
                            .prepare("SELECT FSCL_DATE FROM SHOP WHERE SHOP_ID = :SHOP_ID");
                    namedstatement.setBigDecimal("SHOP_ID", warehId);
                    ResultSet resultset26 = namedstatement.executeQuery();
                    shopDeferredSettle = resultset26.next();
                    resultset26.close();
                }
            }
            // UID stock is rolled back only in in-place mode, for UID-managed warehouses, and when
            // shop deferred settlement does not apply.
            if (!reverseMode && uidAdopted && !shopDeferredSettle
                    && !WaiterFactory
                            .getWaiter(ProductUIDStockHome.class).update("GDN",
                            unitId, gdnNum, true, message))
                throw new Exception(message.value);
            RecordSet recordset3 = new RecordSet();
            namedstatement
                    .prepare("SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM STB_DOC WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            namedstatement.setBigDecimal("UNIT_ID", unitId);
            namedstatement.setString("STB_NUM", gdnNum);
            RecordSetHelper.loadFromResultSet(namedstatement.executeQuery(),
                    recordset3);
            BoxedStockHome boxedstockhome = WaiterFactory
                    .getWaiter(com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome.class);
            AssortedStockHome assortedstockhome = WaiterFactory
                    .getWaiter(com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome.class);
            StockHome stockhome = WaiterFactory
                    .getWaiter(com.jalratro.crosslink.logistics.stock.homeintf.StockHome.class);
            RecordSet arecordset[] = null;
            String as[] = null;
            String as1[] = null;
            // aggregated marks an aggregated note: its source is GDN with number "*". Its stock lives
            // in the child notes that point to it through LDG_STB_NUM, so the branch below
            // reverses each child instead of this note's own detail.
            boolean aggregated = (srcDocType != null && srcDocType.equals("GDN"))
                    && (srcDocNum != null && srcDocNum.equals("*"));
            boolean flag24 = false;
            if (aggregated) {
                Object aobj3[] = null;
                if (recordset3.recordCount() > 0) {
                    aobj3 = new Object[recordset3.recordCount()];
                    // Quantities, values and tax are negated so the source documents receive the
                    // delivery back as a negative delta.
                    namedstatement
                            .prepare("SELECT B.PROD_CLS_ID, A.PROD_ID, B.COLOR_ID, B.SPEC_ID, B.EDITION, C.STK_ADOPTED, - A.QTY AS QTY, - A.VAL AS VAL, - A.TAX AS TAX FROM ((STB_DOC_DTL A INNER JOIN PRODUCT B ON  (A.PROD_ID = B.PROD_ID))INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = :SRC_DOC_NUM ORDER BY B.PROD_CLS_ID, A.PROD_ID");
                    namedstatement.setBigDecimal("UNIT_ID", unitId);
                    namedstatement.setString("STB_NUM", gdnNum);
                    for (int i = 0; i < recordset3.recordCount(); i++) {
                        String s7 = recordset3.getRecord(i).getField(
                                "SRC_DOC_TYPE").getString();
                        BigDecimal bigdecimal10 = recordset3.getRecord(i)
                                .getField("SRC_DOC_UNIT_ID").getNumber();
                        String s14 = recordset3.getRecord(i).getField(
                                "SRC_DOC_NUM").getString();
                        namedstatement.setString("SRC_DOC_TYPE", s7);
                        namedstatement.setBigDecimal("SRC_DOC_UNIT_ID",
                                bigdecimal10);
                        namedstatement.setString("SRC_DOC_NUM", s14);
                        RecordSet recordset5 = new RecordSet();
                        RecordSetHelper.loadFromResultSet(namedstatement
                                .executeQuery(), recordset5);
                        aobj3[i] = recordset5;
                    }
                }
                // First pass covers only sources whose home implements DocDeliverableEx; these are
                // reversed before the children. Entries with type "*" never qualify. The second
                // pass further down finishes them with postReverseDocDeliver.
                for (int j = 0; j < recordset3.recordCount(); j++) {
                    String s8 = recordset3.getRecord(j).getField(
                            "SRC_DOC_TYPE").getString();
                    BigDecimal bigdecimal13 = recordset3.getRecord(j).getField(
                            "SRC_DOC_UNIT_ID").getNumber();
                    String s16 = recordset3.getRecord(j).getField(
                            "SRC_DOC_NUM").getString();
                    flag24 = !(!(!s8.trim().equals("*") && DocDeliverableEx.class
                            .isAssignableFrom(Class.forName(DocIntf
                                    .getHome(s8)))));
                    if (flag24)
                        reverseDocDeliver(s8, bigdecimal13, s16,
                                aobj3[j], message);
                }
                // Children are read before any is detached, because each loop step clears and then
                // restores the link.
                namedstatement
                        .prepare("SELECT STB_NUM FROM STB WHERE UNIT_ID = :UNIT_ID AND LDG_STB_NUM = :LDG_STB_NUM");
                namedstatement.setBigDecimal("UNIT_ID", unitId);
                namedstatement.setString("LDG_STB_NUM", gdnNum);
                RecordSet recordset6 = new RecordSet();
                RecordSetHelper.loadFromResultSet(namedstatement.executeQuery(),
                        recordset6);
                if (reverseMode) {
                    as = new String[recordset6.recordCount()];
                    as1 = new String[recordset6.recordCount()];
                }
                GoodsDeliveryNoteHome goodsdeliverynotehome1 = WaiterFactory
                        .getWaiter(com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome.class);
                // For each child: detach it from this aggregate, reverse its delivery and redo it.
                // Then zero its detail and box quantities, save it, and reattach it. In reverse
                // mode the redo, zeroing and reattach act on the child's new copy (s17). The
                // reversing number s18 is kept for relinking once this aggregate is copied.
                for (int k = 0; k < recordset6.recordCount(); k++) {
                    String s9 = recordset6.getRecord(k).getField("STB_NUM")
                            .getString();
                    namedstatement
                            .prepare("UPDATE STB SET LDG_STB_NUM = NULL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                    namedstatement.setBigDecimal("UNIT_ID", unitId);
                    namedstatement.setString("STB_NUM", s9);
                    namedstatement.executeUpdate();
                    if (!goodsdeliverynotehome1
                            .reverseDeliver(
                                    new Object[] { unitId, s9 }, null,
                                    message))
                        throw new Exception(message.value);
                    String s17 = null;
                    String s18 = null;
                    if (reverseMode) {
                        namedstatement
                                .prepare("SELECT IS_REV, STB_NUM FROM STB WHERE UNIT_ID = :UNIT_ID AND ORG_STB_NUM = :ORG_STB_NUM");
                        namedstatement.setBigDecimal("UNIT_ID", unitId);
                        namedstatement.setString("ORG_STB_NUM", s9);
                        ResultSet resultset30 = namedstatement
                                .executeQuery();
                        while (resultset30.next())
                            if (BoolStr.getBoolean(resultset30
                                    .getString("IS_REV")))
                                s18 = resultset30.getString("STB_NUM");
                            else
                                s17 = resultset30.getString("STB_NUM");
                        resultset30.close();
                        // Reverse mode must have produced exactly a reversing note and a copy for
                        // the child. A missing one aborts the whole transaction.
                        if (s18 == null || s17 == null)
                            throw new IllogicException();
                        as[k] = s18;
                        as1[k] = s17;
                    }
                    if (!goodsdeliverynotehome1.redo(
                            new Object[] { unitId,
                                    reverseMode ? s17 : s9 }, null,
                                    message))
                        throw new Exception(message.value);
                    VariantHolder variantholder14 = new VariantHolder();
                    variantholder14.value = new TransientRecordSet[] {
                            new TransientRecordSet(),
                            new TransientRecordSet(),
                            new TransientRecordSet(),
                            new TransientRecordSet() };
                    if (!goodsdeliverynotehome1
                            .get(
                                    new Object[] { unitId,
                                            reverseMode ? s17 : s9 },
                                    variantholder14, message))
                        throw new Exception(message.value);
                    RecordSet recordset11 = ((RecordSet[]) variantholder14.value)[0];
                    RecordSet recordset12 = ((RecordSet[]) variantholder14.value)[1];
                    RecordSet recordset13 = ((RecordSet[]) variantholder14.value)[2];
                    RecordSet recordset14 = ((RecordSet[]) variantholder14.value)[3];
                    // Rows are zeroed rather than deleted, so the child keeps its lines but
                    // carries no quantity under the aggregate.
                    for (int l = 0; l < recordset14.recordCount(); l++) {
                        Record record = recordset14.getRecord(l);
                        record.getField("BOX").setNumber(BigDecimal.ZERO);
                        record.post();
                    }

                    for (int i1 = 0; i1 < recordset13.recordCount(); i1++) {
                        Record record2 = recordset13.getRecord(i1);
                        record2.getField("BOX").setNumber(BigDecimal.ZERO);
                        record2.post();
                    }

                    for (int j1 = 0; j1 < recordset12.recordCount(); j1++) {
                        Record record4 = recordset12.getRecord(j1);
                        record4.getField("QTY").setNumber(BigDecimal.ZERO);
                        record4.getField("VAL").setNumber(BigDecimal.ZERO);
                        record4.getField("TAX").setNumber(BigDecimal.ZERO);
                        record4.getField("MKV").setNumber(BigDecimal.ZERO);
                        record4.post();
                    }

                    DeltaRecordSet adeltarecordset2[] = {
                            new DeltaRecordSet(recordset11.getFormat()),
                            new DeltaRecordSet(), new DeltaRecordSet(),
                            new DeltaRecordSet() };
                    // The header goes in as a modify entry with identical old and new images, so
                    // modify accepts the detail changes without altering header fields.
                    adeltarecordset2[0].append(0, 2, (Record) recordset11
                            .getRecord(0).clone(), (Record) recordset11
                            .getRecord(0).clone());
                    RecordSetHelper.saveToDeltaRecordSet(recordset12,
                            adeltarecordset2[1]);
                    RecordSetHelper.saveToDeltaRecordSet(recordset13,
                            adeltarecordset2[2]);
                    RecordSetHelper.saveToDeltaRecordSet(recordset14,
                            adeltarecordset2[3]);
                    VariantHolder variantholder15 = new VariantHolder();
                    if (!goodsdeliverynotehome1
                            .modify(
                                    new Object[] { unitId,
                                            reverseMode ? s17 : s9 },
                                    adeltarecordset2, variantholder15, null,
                                    message))
                        throw new Exception(message.value);
                    namedstatement
                            .prepare("UPDATE STB SET LDG_STB_NUM = :LDG_STB_NUM WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                    namedstatement.setString("LDG_STB_NUM", gdnNum);
                    namedstatement.setBigDecimal("UNIT_ID", unitId);
                    namedstatement.setString("STB_NUM", s9);
                    namedstatement.executeUpdate();
                }

                if (recordset3.recordCount() > 0) {
                    for (int k1 = 0; k1 < recordset3.recordCount(); k1++) {
                        String s10 = recordset3.getRecord(k1).getField(
                                "SRC_DOC_TYPE").getString();
                        BigDecimal bigdecimal15 = recordset3.getRecord(k1)
                                .getField("SRC_DOC_UNIT_ID").getNumber();
                        String s19 = recordset3.getRecord(k1).getField(
                                "SRC_DOC_NUM").getString();
                        flag24 = (!s10.trim().equals("*"))
                                && (DocDeliverableEx.class
                                        .isAssignableFrom(Class.forName(DocIntf
                                                .getHome(s10))));
                        if (flag24)
                            postReverseDocDeliver(s10, bigdecimal15,
                                    s19, aobj3[k1],
                                    message);
                        else
                            reverseDocDeliver(s10, bigdecimal15, s19,
                                    aobj3[k1], message);
                    }

                    // Scattered-order allocations are shrunk only for in-place reversal of an
                    // aggregate with sources.
                    if (!reverseMode
                            && !WaiterFactory
                                    .getWaiter(com.jalratro.crosslink.logistics.delivering.homeintf.ScatteredOrderDeliverHome.class)
                                    .shrink(key, message))
                        throw new Exception(message.value);
                }
            } else {
                Object aobj4[] = null;
                RecordSet recordset4 = new RecordSet();
                // Negated detail of this note is the delta handed to sources and to the
                // holding-stock update.
                namedstatement
                        .prepare("SELECT B.PROD_CLS_ID, A.PROD_ID, B.COLOR_ID, B.SPEC_ID, B.EDITION, C.STK_ADOPTED, - A.QTY AS QTY, - A.VAL AS VAL, - A.TAX AS TAX, - A.MKV AS MKV FROM ((STB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
                namedstatement.setBigDecimal("UNIT_ID", unitId);
                namedstatement.setString("STB_NUM", gdnNum);
                RecordSetHelper.loadFromResultSet(namedstatement.executeQuery(),
                        recordset4);
                // With STB_DOC rows, each source gets its own negated detail, wrapped in a
                // one-element array. Without them, the single source receives the full detail plus
                // the box-assortment and box sets.
                if (recordset3.recordCount() > 0) {
                    aobj4 = new Object[recordset3.recordCount()];
                    namedstatement
                            .prepare("SELECT B.PROD_CLS_ID, A.PROD_ID, B.COLOR_ID, B.SPEC_ID, B.EDITION, C.STK_ADOPTED, - A.QTY AS QTY, - A.VAL AS VAL, - A.TAX AS TAX FROM ((STB_DOC_DTL A  INNER JOIN PRODUCT B ON  (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.SRC_DOC_TYPE = :SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = :SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = :SRC_DOC_NUM ORDER BY B.PROD_CLS_ID, A.PROD_ID");
                    namedstatement.setBigDecimal("UNIT_ID", unitId);
                    namedstatement.setString("STB_NUM", gdnNum);
                    for (int l1 = 0; l1 < recordset3.recordCount(); l1++) {
                        String s11 = recordset3.getRecord(l1).getField(
                                "SRC_DOC_TYPE").getString();
                        BigDecimal bigdecimal16 = recordset3.getRecord(l1)
                                .getField("SRC_DOC_UNIT_ID").getNumber();
                        String s21 = recordset3.getRecord(l1).getField(
                                "SRC_DOC_NUM").getString();
                        namedstatement.setString("SRC_DOC_TYPE", s11);
                        namedstatement.setBigDecimal("SRC_DOC_UNIT_ID",
                                bigdecimal16);
                        namedstatement.setString("SRC_DOC_NUM", s21);
                        RecordSet recordset7 = new RecordSet();
                        RecordSetHelper.loadFromResultSet(namedstatement
                                .executeQuery(), recordset7);
                        RecordSet arecordset2[] = { recordset7 };
                        aobj4[l1] = arecordset2;
                    }

                } else {
                    RecordSet recordset8 = new RecordSet();
                    namedstatement
                            .prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, - A.BOX AS QTY FROM (STB_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM ORDER BY A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR");
                    namedstatement.setBigDecimal("UNIT_ID", unitId);
                    namedstatement.setString("STB_NUM", gdnNum);
                    RecordSetHelper.loadFromResultSet(namedstatement.executeQuery(),
                            recordset8);
                    RecordSet recordset9 = new RecordSet();
                    namedstatement
                            .prepare("SELECT A.BOX_CODE, - A.BOX AS BOX FROM STB_BOX A WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
                    namedstatement.setBigDecimal("UNIT_ID", unitId);
                    namedstatement.setString("STB_NUM", gdnNum);
                    RecordSetHelper.loadFromResultSet(namedstatement.executeQuery(),
                            recordset9);
                    aobj4 = new RecordSet[] { recordset4,
                            recordset8, recordset9 };
                }
                if (recordset3.recordCount() > 0) {
                    for (int i2 = 0; i2 < recordset3.recordCount(); i2++) {
                        String s12 = recordset3.getRecord(i2).getField(
                                "SRC_DOC_TYPE").getString();
                        BigDecimal bigdecimal17 = recordset3.getRecord(i2)
                                .getField("SRC_DOC_UNIT_ID").getNumber();
                        String s22 = recordset3.getRecord(i2).getField(
                                "SRC_DOC_NUM").getString();
                        flag24 = (!s12.trim().equals("*"))
                                && (DocDeliverableEx.class
                                        .isAssignableFrom(Class.forName(DocIntf
                                                .getHome(s12))));
                        if (flag24)
                            reverseDocDeliver(s12, bigdecimal17, s22,
                                    aobj4[i2], message);
                    }

                } else if (srcDocType != null) {
                    flag24 = (!srcDocType.trim().equals("*"))
                            && (DocDeliverableEx.class
                                    .isAssignableFrom(Class.forName(DocIntf
                                            .getHome(srcDocType))));
                    if (flag24)
                        reverseDocDeliver(srcDocType, srcDocUnitId, srcDocNum,
                                aobj4, message);
                }
                // MNL_RWD defaults to true when the warehouse has no row for this delivery mode,
                // so rewards are then not cleared.
                boolean flag26 = true;
                namedstatement
                        .prepare("SELECT DIFF_CTRL, MNL_RWD FROM WAREH_DMODE WHERE WAREH_ID = :WAREH_ID AND DELIV_MODE = :DELIV_MODE");
                namedstatement.setBigDecimal("WAREH_ID", warehId);
                namedstatement.setString("DELIV_MODE", delivMode);
                ResultSet resultset32 = namedstatement.executeQuery();
                if (resultset32.next())
                    flag26 = BoolStr
                            .getBoolean(resultset32.getString("MNL_RWD"));
                resultset32.close();
                if (!WaiterFactory
                        .getWaiter(com.jalratro.crosslink.logistics.monitor.homeintf.DdfEventHome.class)
                        .deregister(key, message))
                    throw new Exception(message.value);
                // Special receipt orders raised in the receiving domain for this note are
                // abolished while acting as the receiving unit. OWNER_ID and the passkey are
                // restored in finally even on failure. The passkey is revoked only if it was not
                // already held before.
                if ((srcDocType == null || srcDocType.equals("SDO")) && rcvUnitId != null
                        && WaiterFactory
                                .getWaiter(com.jalratro.workbench.security.homeintf.SysDomainHome.class).get(rcvUnitId, null, message)) {
                    BigDecimal bigdecimal39 = (BigDecimal) WaiterFactory
                            .getSession().getContext().getTopic("OWNER_ID");
                    boolean flag37 = sysuserpahome.hasPasskey();
                    try {
                        WaiterFactory.getSession().getContext().registerTopic(
                                "OWNER_ID", rcvUnitId);
                        sysuserpahome.grantPasskey();
                        SpecialReceiptOrderHome specialreceiptorderhome1 = WaiterFactory
                                .getWaiter(com.jalratro.crosslink.logistics.receiving.homeintf.SpecialReceiptOrderHome.class);
                        ConditionTree conditiontree1 = new ConditionTree();
                        conditiontree1.setRoot(new ConditionJointNode("AND"));
                        ConditionLeafNode conditionleafnode2 = new ConditionLeafNode(
                                "REL_DOC_TYPE", RecordFieldFormat.STRING, "=");
                        conditionleafnode2.setString("GDN");
                        conditiontree1.addChildLast(conditiontree1.getRoot(),
                                conditionleafnode2);
                        ConditionLeafNode conditionleafnode3 = new ConditionLeafNode(
                                "REL_DOC_UNIT_ID", RecordFieldFormat.NUMBER, "=");
                        conditionleafnode3.setNumber(unitId);
                        conditiontree1.addChildLast(conditiontree1.getRoot(),
                                conditionleafnode3);
                        ConditionLeafNode conditionleafnode4 = new ConditionLeafNode(
                                "REL_DOC_NUM", RecordFieldFormat.STRING, "=");
                        conditionleafnode4.setString(gdnNum);
                        conditiontree1.addChildLast(conditiontree1.getRoot(),
                                conditionleafnode4);
                        ConditionLeafNode conditionleafnode5 = new ConditionLeafNode(
                                "CANCELLED", RecordFieldFormat.STRING, "=");
                        conditionleafnode5.setString("F");
                        conditiontree1.addChildLast(conditiontree1.getRoot(),
                                conditionleafnode5);
                        HashMap hashmap2 = new HashMap();
                        hashmap2.put("filter", conditiontree1);
                        VariantHolder variantholder19 = new VariantHolder();
                        variantholder19.value = new RecordSet();
                        if (!specialreceiptorderhome1.list(hashmap2, variantholder19,
                                        message))
                            throw new Exception(message.value);
                        RecordSet recordset34 = (RecordSet) variantholder19.value;
                        for (int j2 = 0; j2 < recordset34.recordCount(); j2++)
                            if (!specialreceiptorderhome1
                                    .abolish(
                                            new Object[] {
                                                    rcvUnitId,
                                                    recordset34
                                                            .getRecord(j2)
                                                            .getField(
                                                                    "SRO_NUM")
                                                            .getString() },
                                            null, message))
                                throw new Exception(message.value);

                    } finally {
                        if (!flag37)
                            sysuserpahome.revokePasskey();

                        WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", bigdecimal39);
                    }
                }
                AccountBookHome accountbookhome = WaiterFactory
                        .getWaiter(com.jalratro.crosslink.finance.document.homeintf.AccountBookHome.class);
                VariantHolder variantholder16 = new VariantHolder();
                // A precheck result of true in variantholder16 suppresses the stock costing below.
                if (effective
                        && !accountbookhome.precheck(fsclUnitId,
                                fsclDate, variantholder16, message))
                    throw new Exception(message.value);
                // Costing is recalculated only for in-place reversal of an effective,
                // stock-managed note.
                if (!reverseMode && effective && !((Boolean) variantholder16.value)
                        && stkAdopted) {
                    StockCostingHome stockcostinghome = WaiterFactory
                            .getWaiter(com.jalratro.crosslink.finance.costing.homeintf.StockCostingHome.class);
                    RecordSet recordset5 = new RecordSet();
                    namedstatement
                            .prepare("SELECT B.PROD_CLS_ID, SUM(A.QTY) AS QTY, SUM(A.VAL) AS VAL, SUM(A.TAX) AS TAX, SUM(A.RWD) AS RWD, SUM(A.APP_PRICE * A.QTY) AS APP_VAL, SUM(A.UNIT_COST - A.UNIT_COST) AS UNIT_COST FROM ((STB_DTL A LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND C.STK_ADOPTED = :STK_ADOPTED GROUP BY B.PROD_CLS_ID ORDER BY B.PROD_CLS_ID");
                    namedstatement.setBigDecimal("UNIT_ID", unitId);
                    namedstatement.setString("STB_NUM", gdnNum);
                    namedstatement.setString("STK_ADOPTED", "T");
                    RecordSetHelper.loadFromResultSet(namedstatement.executeQuery(),
                            recordset5);
                    VariantHolder variantholder17 = new VariantHolder();
                    // The tri-state flag passed to instantCalculate is null when there is no
                    // holding cost group, false when it equals the note's cost group, and true
                    // otherwise.
                    if (hldnCostGrpId == null)
                        variantholder17.value = null;
                    else
                    if (hldnCostGrpId.equals(costGrpId))
                        variantholder17.value = new Boolean(false);
                    else
                        variantholder17.value = new Boolean(true);
                    if (!stockcostinghome
                            .instantCalculate(fsclUnitId,
                                    costGrpId, drType, fsclDelivMode, recordset5,
                                    false, variantholder17,
                                    message))
                        throw new Exception(message.value);
                    // When the cost is not instant and the book uses a costing mode other than NON
                    // or PWM, every product class must still carry a single unit cost. Rows are
                    // paired by position, which relies on both queries ordering by PROD_CLS_ID.
                    if (!((Boolean) variantholder17.value).booleanValue()) {
                        VariantHolder variantholder18 = new VariantHolder();
                        RecordSet arecordset3[] = new RecordSet[3];
                        arecordset3[0] = new RecordSet();
                        variantholder18.value = arecordset3;
                        if (!accountbookhome.get(fsclUnitId,
                                variantholder18, message))
                            throw new Exception(message.value);
                        String s23 = ((RecordSet[]) variantholder18.value)[0]
                                .getRecord(0).getField("COST_MODE").getString();
                        if (!s23.equals("NON") && !s23.equals("PWM")) {
                            namedstatement
                                    .prepare("SELECT B.PROD_CLS_ID, MAX(A.UNIT_COST) AS MAX_UNIT_COST, MIN(A.UNIT_COST) AS MIN_UNIT_COST FROM (STB_DTL A LEFT OUTER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.UNIT_COST IS NOT NULL GROUP BY B.PROD_CLS_ID ORDER BY B.PROD_CLS_ID");
                            namedstatement.setBigDecimal("UNIT_ID", unitId);
                            namedstatement.setString("STB_NUM", gdnNum);
                            RecordSet recordset20 = new RecordSet();
                            RecordSetHelper.loadFromResultSet(namedstatement
                                    .executeQuery(), recordset20);
                            // A class is rejected when its MAX or MIN stored unit cost differs
                            // from the recalculated value. For example, stored costs of 10 and 12
                            // fail against a recalculated 10.
                            for (int k2 = 0; k2 < recordset20.recordCount()
                                    && k2 < recordset5.recordCount(); k2++)
                                if (recordset20.getRecord(k2).getField("MAX_UNIT_COST").getNumber().compareTo(recordset5.getRecord(k2).getField("UNIT_COST").getNumber()) != 0 || recordset20.getRecord(k2).getField("MIN_UNIT_COST").getNumber().compareTo(recordset5.getRecord(k2).getField("UNIT_COST").getNumber()) != 0)
                                    throw new Exception(
                                            bundle.getString("MSG_REVERSE_DELIVER_IS_NOT_ALLOWED_WHEN_COST_CHANGED"));

                        }
                    }
                    // With a separate holding cost group, cost is recalculated a second time
                    // against that group.
                    if (hldnCostGrpId != null
                            && !hldnCostGrpId.equals(costGrpId)) {
                        variantholder17.value = new Boolean(true);
                        if (!stockcostinghome
                                .instantCalculate(fsclUnitId,
                                        hldnCostGrpId, drType, fsclDelivMode,
                                        recordset5, true, variantholder17,
                                        message))
                            throw new Exception(message.value);
                    }
                }
                if (!reverseMode
                        && effective
                        && hldnWarehId != null
                        && !stockhome.updateHolden(hldnWarehId,
                                "GDN", unitId, gdnNum, fsclDate,
                                recordset4, false, message))
                    throw new Exception(message.value);
                // Stock is restored at location level when the warehouse adopts locations, and at
                // warehouse level otherwise. Boxed, assorted and plain stock are handled in that
                // order. The data sets are loaded once and shared with the pending-location step
                // at the end.
                if (!reverseMode && stkAdopted) {
                    if (arecordset == null)
                        arecordset = loadStbDataSets(unitId, gdnNum);
                    RecordSet recordset15 = arecordset[0];
                    RecordSet recordset16 = arecordset[1];
                    RecordSet recordset17 = arecordset[2];
                    if (effective) {
                        if (!locAdopted) {
                            if (!boxedstockhome.update(warehId,
                                    "GDN", unitId, gdnNum, fsclDate,
                                    recordset17, false, message))
                                throw new Exception(message.value);
                            if (!assortedstockhome
                                    .update(warehId,
                                            "GDN", unitId, gdnNum, fsclDate,
                                            recordset16, false, message))
                                throw new Exception(message.value);
                            if (!stockhome.update(warehId,
                                    "GDN", unitId, gdnNum, fsclDate,
                                    recordset15, false, message))
                                throw new Exception(message.value);
                        } else {
                            if (!boxedstockhome.updateLocation(
                                    warehId, "GDN", unitId, gdnNum,
                                    fsclDate, recordset17, false, message))
                                throw new Exception(message.value);
                            if (!assortedstockhome
                                    .updateLocation(warehId, "GDN",
                                            unitId, gdnNum, fsclDate, recordset16,
                                            false, message))
                                throw new Exception(message.value);
                            if (!stockhome.updateLocation(warehId,
                                    "GDN", unitId, gdnNum, fsclDate,
                                    recordset15, false, message))
                                throw new Exception(message.value);
                        }
                    }
                }
                // Invoice quotas are released for sales-side modes, and verification quotas for
                // purchase-side modes. SELL and PURT need an effective note; DISL, RETL and DIPR
                // do not.
                if (((effective && fsclDelivMode.equals("SELL")) || fsclDelivMode
                                .equals("DISL") || fsclDelivMode.equals("RETL"))
                        && !WaiterFactory
                                .getWaiter(com.jalratro.crosslink.finance.currentaccounting.homeintf.InvoiceQuotaHome.class)
                                .deregister(fsclUnitId, unitId,
                                        gdnNum, message))
                    throw new Exception(message.value);
                if (((effective && fsclDelivMode.equals("PURT")) || fsclDelivMode
                        .equals("DIPR"))
                        && !WaiterFactory
                                .getWaiter(com.jalratro.crosslink.finance.currentaccounting.homeintf.InvoiceVerificationQuotaHome.class)
                                .deregister(fsclUnitId, unitId,
                                        gdnNum, message))
                    throw new Exception(message.value);
                String contractDocType = null;
                BigDecimal contractUnitId = null;
                String contractNum = null;
                // A sales-order source is bound to its sales contract so the current-account entry
                // is unbound from both documents.
                if (srcDocType != null && srcDocType.equals("SLO")) {
                    namedstatement
                            .prepare("SELECT C.SLC_NUM FROM (SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) INNER JOIN SLC C ON (B.PSC_NUM = C.PSC_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.SLO_NUM = :SLO_NUM");
                    namedstatement.setBigDecimal("UNIT_ID",
                            srcDocUnitId);
                    namedstatement.setString("SLO_NUM",
                            srcDocNum);
                    ResultSet resultset36 = namedstatement.executeQuery();
                    if (resultset36.next()) {
                        contractDocType = "SLC";
                        contractUnitId = srcDocUnitId;
                        contractNum = resultset36.getString("SLC_NUM");
                    }
                    resultset36.close();
                }
                BigDecimal currentAccountId = null;
                if (effective
                        && (fsclDelivMode.equals("SELL") || fsclDelivMode.equals("PURT") || fsclDelivMode
                                .equals("DIPR") || fsclDelivMode.equals("DISL"))) {
                    if (bigdecimal31 != null)
                        currentAccountId = getCurrentAccountId(
                                fsclUnitId, bigdecimal31);
                }
                if (ttlRwd == null)
                    ttlRwd = BigDecimal.ZERO;
                // The current account is reversed by the net amount. For example, TTL_VAL 1000
                // minus TTL_RWD 50 is registered as -950. An installment-settled note posts the
                // same amount a second time in the other column. OWNER_ID is switched to the
                // fiscal unit meanwhile and reset to the note's unit ID afterwards.
                if (!reverseMode && currentAccountId != null) {
                    String ticketMode = "DV";
                    String txTypeId = "";
                    if (cntrNum != null && cntrNum.equals("RT_STL"))
                        txTypeId = sysparameterhome
                                .getValue("RETAIL_SETTLE_CA_TX_TYPE");
                    CurrentAccountBookerHome currentaccountbookerhome2 = WaiterFactory
                            .getWaiter(CurrentAccountBookerHome.class);
                    BigDecimal netValue = ttlVal.subtract(ttlRwd);
                    try {
                        WaiterFactory.getSession().getContext().registerTopic(
                                "OWNER_ID", fsclUnitId);
                        if (srcDocType != null && srcDocUnitId != null
                                && srcDocNum != null)
                            currentaccountbookerhome2
                                    .bindDoc(fsclUnitId,
                                            currentAccountId, srcDocType, srcDocUnitId,
                                            srcDocNum);
                        if (contractDocType != null && contractUnitId != null && contractNum != null)
                            currentaccountbookerhome2
                                    .bindDoc(fsclUnitId,
                                            currentAccountId, contractDocType,
                                            contractUnitId, contractNum);
                        try {
                            if (!currentaccountbookerhome2.register(
                                    fsclUnitId, currentAccountId, fsclDate, "GDN",
                                    unitId, gdnNum, ticketMode, txTypeId,
                                    netValue.negate(), BigDecimal.ZERO,
                                    remarks, message))
                                throw new Exception(message
                                        .value);
                            if (instStl
                                    && !currentaccountbookerhome2
                                            .register(
                                                    fsclUnitId,
                                                    currentAccountId,
                                                    fsclDate,
                                                    "GDN",
                                                    unitId,
                                                    gdnNum,
                                                    ticketMode,
                                                    txTypeId,
                                                    BigDecimal.ZERO,
                                                    netValue.negate(),
                                                    remarks,
                                                    message))
                                throw new Exception(message
                                        .value);
                        } finally {
                            if (contractDocType != null
                                    && contractUnitId != null
                                    && contractNum != null)
                                currentaccountbookerhome2
                                        .unbindDoc(fsclUnitId,
                                                currentAccountId, contractDocType,
                                                contractUnitId, contractNum);
                            if (srcDocType != null && srcDocUnitId != null
                                    && srcDocNum != null)
                                currentaccountbookerhome2
                                        .unbindDoc(fsclUnitId,
                                                currentAccountId, srcDocType,
                                                srcDocUnitId, srcDocNum);
                        }
                        if (ttlRwd.compareTo(BigDecimal.ZERO) != 0) {
                            if (BoolStr.getBoolean(sysparameterhome
                                                            .getValue("REWARD_MEMO_BALANCE_LINK_WHEN_DELIVER"))
                                    && !currentaccountbookerhome2
                                            .updateMemoBalance(
                                                    fsclUnitId,
                                                    currentAccountId,
                                                    fsclDate,
                                                    "GDN",
                                                    unitId,
                                                    gdnNum,
                                                    ticketMode,
                                                    txTypeId,
                                                    ttlRwd
                                                            .negate(),
                                                    BigDecimal.ZERO,
                                                    "",
                                                    message))
                                throw new Exception(message
                                        .value);
                        }
                    } finally {
                        WaiterFactory.getSession().getContext().registerTopic(
                                "OWNER_ID", unitId);
                    }
                }
                if (!reverseMode && currentAccountId != null) {
                    // The reward memo is deregistered on the sales contract reached directly
                    // (SLC), through SLO→PSO→SLC, or through one GDN hop to either.
                    if (ttlRwd.compareTo(BigDecimal.ZERO) != 0
                            && srcDocType != null) {
                        int j3 = 0;
                        BigDecimal bigdecimal43 = null;
                        String s31 = null;
                        if (srcDocType.equals("GDN")) {
                            namedstatement
                                    .prepare("SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                            namedstatement.setBigDecimal("UNIT_ID",
                                    srcDocUnitId);
                            namedstatement.setString("STB_NUM", srcDocNum);
                            ResultSet resultset40 = namedstatement
                                    .executeQuery();
                            String s48 = null;
                            BigDecimal bigdecimal32 = null;
                            String s20 = null;
                            if (resultset40.next()) {
                                s48 = resultset40.getString("SRC_DOC_TYPE");
                                bigdecimal32 = resultset40
                                        .getBigDecimal("SRC_DOC_UNIT_ID");
                                s20 = resultset40
                                        .getString("SRC_DOC_NUM");
                            }
                            resultset40.close();
                            if (s48 != null
                                    && (s48.equals("SLC") || s48
                                            .equals("SLO"))) {
                                j3 = 1;
                                if (s48.equals("SLO")) {
                                    namedstatement
                                            .prepare("SELECT C.UNIT_ID, C.SLC_NUM FROM (SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) INNER JOIN SLC C ON (B.PSC_NUM = C.PSC_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.SLO_NUM = :SLO_NUM");
                                    namedstatement.setBigDecimal(
                                            "UNIT_ID", bigdecimal32);
                                    namedstatement.setString("SLO_NUM", s20);
                                    ResultSet resultset41 = namedstatement
                                            .executeQuery();
                                    if (resultset41.next()) {
                                        bigdecimal43 = resultset41
                                                .getBigDecimal("UNIT_ID");
                                        s31 = resultset41.getString("SLC_NUM");
                                    }
                                    resultset41.close();
                                } else {
                                    bigdecimal43 = bigdecimal32;
                                    s31 = s20;
                                }
                            }
                        } else if (srcDocType.equals("SLO")) {
                            bigdecimal43 = contractUnitId;
                            s31 = contractNum;
                        } else {
                            bigdecimal43 = srcDocUnitId;
                            s31 = srcDocNum;
                        }
                        if ((srcDocType.equals("SLC") || srcDocType.equals("SLO") || j3 != 0)
                                && !WaiterFactory
                                        .getWaiter(com.jalratro.crosslink.sales.order.homeintf.SalesContractHome.class)
                                        .deregisterMemoAccount(new Object[] {
                                                bigdecimal43,
                                                s31 }, ttlRwd,
                                                BigDecimal.ZERO, message))
                            throw new Exception(message.value);
                    }
                    if (!flag26)
                        clearReward(unitId, gdnNum);
                }
                if (!reverseMode && lgcWarehId == null && !delivMode.equals("CMSL")
                        && !delivMode.equals("CDPR")) {
                    // flag27 is true when the note has no foreign source unit, its unit differs
                    // from its fiscal unit, and bridge mode is T. flag28 is true for a foreign
                    // source unit that is neither the global unit nor the fiscal unit, with a
                    // source type outside the listed logistics documents. Either one generates
                    // deliver/receipt pairs through the intermediate unit, which
                    // createLinkedDocuments reverses.
                    boolean flag27 = !(srcDocUnitId != null
                            && unitId.compareTo(srcDocUnitId) != 0
                            || unitId.compareTo(fsclUnitId) == 0
                            || !brdgMode.equals("T"));
                    boolean flag28 = srcDocUnitId != null
                            && unitId.compareTo(srcDocUnitId) != 0
                            && srcDocUnitId.compareTo(Global.GLOBAL_ID) != 0
                            && fsclUnitId.compareTo(srcDocUnitId) != 0
                            && srcDocType != null
                            && !srcDocType.equals("GDN")
                            && !srcDocType.equals("GRN")
                            && !srcDocType.equals("RTI")
                            && !srcDocType.equals("RTO")
                            && !srcDocType.equals("RPS")
                            && !srcDocType.equals("RLB")
                            && !srcDocType.equals("TFN")
                            && !srcDocType.equals("RGO");
                    // Purchase-side modes flip both directions: PURT out and SLRT back, instead of
                    // SELL and PURC.
                    String s43 = !fsclDelivMode.equals("PURT")
                            && !fsclDelivMode.equals("DIPR") ? "SELL"
                            : "PURT";
                    String s26 = !fsclDelivMode.equals("PURT")
                            && !fsclDelivMode.equals("DIPR") ? "PURC"
                            : "SLRT";
                    ArrayList arraylist1 = new ArrayList();
                    if (flag27 || flag28) {
                        Object aobj6[] = new Object[5];
                        aobj6[0] = "D";
                        aobj6[1] = s43;
                        aobj6[2] = warehId;
                        aobj6[3] = flag27 ? unitId : srcDocUnitId;
                        aobj6[4] = null;
                        arraylist1.add(aobj6);
                        Object aobj7[] = new Object[5];
                        aobj7[0] = "D";
                        aobj7[1] = (flag27 ? unitId : srcDocUnitId)
                                .compareTo(rcvFsclUnitId) != 0 ? s43
                                : "TRAN";
                        aobj7[2] = flag27 ? unitId : srcDocUnitId;
                        aobj7[3] = rcvFsclUnitId;
                        aobj7[4] = tranUnitId;
                        arraylist1.add(aobj7);
                        Object aobj8[] = new Object[5];
                        aobj8[0] = "R";
                        aobj8[1] = s26;
                        aobj8[2] = flag27 ? unitId : srcDocUnitId;
                        aobj8[3] = fsclUnitId;
                        aobj8[4] = null;
                        arraylist1.add(aobj8);
                    }
                    // A transit unit that is a domain while the receiving unit is not gets its own
                    // pass-through deliver/receipt pair.
                    if (tranUnitId != null) {
                        SysDomainHome sysdomainhome1 = WaiterFactory
                                .getWaiter(SysDomainHome.class);
                        if (sysdomainhome1.get(tranUnitId, null,
                                message)
                                && !sysdomainhome1.get(rcvUnitId, null,
                                        message)) {
                            Object aobj9[] = new Object[5];
                            aobj9[0] = "D";
                            aobj9[1] = s43;
                            aobj9[2] = tranUnitId;
                            aobj9[3] = rcvFsclUnitId;
                            aobj9[4] = null;
                            arraylist1.add(aobj9);
                            Object aobj10[] = new Object[5];
                            aobj10[0] = "R";
                            aobj10[1] = s26;
                            aobj10[2] = tranUnitId;
                            aobj10[3] = flag27 ? unitId
                                    : flag28 ? srcDocUnitId : fsclUnitId;
                            aobj10[4] = null;
                            arraylist1.add(aobj10);
                        }
                    }
                    if (arraylist1.size() > 0)
                        createLinkedDocuments(unitId, gdnNum, arraylist1, true);
                }
                // A logical-warehouse note gets a TRAN pair with the balance warehouse, plus one
                // delivery per logical warehouse. For UNKNOWN_ID those deliveries are grouped by
                // mapProdClsByLgcWareh.
                if (!reverseMode && lgcWarehId != null) {
                    ArrayList arraylist = new ArrayList();
                    Object aobj1[] = new Object[7];
                    aobj1[0] = "D";
                    aobj1[1] = "TRAN";
                    aobj1[2] = warehId;
                    aobj1[3] = unitId;
                    aobj1[4] = null;
                    aobj1[5] = null;
                    aobj1[6] = bigdecimal30;
                    arraylist.add(aobj1);
                    Object aobj2[] = new Object[7];
                    aobj2[0] = "R";
                    aobj2[1] = "TRAN";
                    aobj2[2] = bigdecimal30;
                    aobj2[3] = unitId;
                    aobj2[4] = null;
                    aobj2[5] = null;
                    aobj2[6] = warehId;
                    arraylist.add(aobj2);
                    if (lgcWarehId.compareTo(Global.UNKNOWN_ID) == 0) {
                        HashMap hashmap = mapProdClsByLgcWareh(unitId,
                                gdnNum, s30, warehId, bigdecimal38);
                        for (BigDecimal bigdecimal18 : (Set<BigDecimal>) hashmap.keySet()) {
                            Object aobj11[] = new Object[7];
                            aobj11[0] = "D";
                            aobj11[1] = delivMode;
                            aobj11[2] = bigdecimal18;
                            aobj11[3] = rcvFsclUnitId;
                            aobj11[4] = tranUnitId;
                            aobj11[5] = hashmap.get(bigdecimal18);
                            aobj11[6] = rcvWarehId;
                            arraylist.add(aobj11);
                        }

                    } else {
                        Object aobj12[] = new Object[7];
                        aobj12[0] = "D";
                        aobj12[1] = delivMode;
                        aobj12[2] = lgcWarehId;
                        aobj12[3] = rcvFsclUnitId;
                        aobj12[4] = null;
                        aobj12[5] = null;
                        aobj12[6] = rcvWarehId;
                        arraylist.add(aobj12);
                    }
                    createLinkedDocuments(unitId, gdnNum, arraylist, true);
                }
                // For commission modes, the matching receipt is created against the commission
                // warehouse that is linked to the two parties.
                if (!reverseMode && effective
                        &&
                        (delivMode.equals("CMSL") || delivMode.equals("CDPR"))) {
                    Object aobj5[] = { bigdecimal12, fsclUnitId };
                    VariantHolder variantholder20 = new VariantHolder();
                    variantholder20.value = new RecordSet();
                    if (delivMode.equals("CMSL")) {
                        if (!WaiterFactory
                                .getWaiter(com.jalratro.crosslink.finance.document.homeintf.CommissionWarehouseHome.class)
                                .getByVendee(aobj5, variantholder20,
                                        message))
                            throw new Exception(message.value);
                    }
                    else
                    if (!WaiterFactory
                            .getWaiter(com.jalratro.crosslink.finance.document.homeintf.CommissionedWarehouseHome.class)
                            .getByVender(aobj5, variantholder20,
                                    message))
                        throw new Exception(message.value);
                    createReceiptFromNote(
                            unitId,
                            gdnNum,
                            ((RecordSet) variantholder20.value).getRecord(0)
                                    .getField("WAREH_ID").getNumber(), true);
                }
                if (recordset3.recordCount() > 0) {
                    for (int k3 = 0; k3 < recordset3.recordCount(); k3++) {
                        String s13 = recordset3.getRecord(k3).getField(
                                "SRC_DOC_TYPE").getString();
                        BigDecimal bigdecimal24 = recordset3.getRecord(k3)
                                .getField("SRC_DOC_UNIT_ID").getNumber();
                        String s35 = recordset3.getRecord(k3).getField(
                                "SRC_DOC_NUM").getString();
                        flag24 = (!s13.trim().equals("*"))
                                && (DocDeliverableEx.class
                                        .isAssignableFrom(Class.forName(DocIntf
                                                .getHome(s13))));
                        if (flag24)
                            postReverseDocDeliver(s13, bigdecimal24,
                                    s35, aobj4[k3],
                                    message);
                        else
                            reverseDocDeliver(s13, bigdecimal24, s35,
                                    aobj4[k3], message);
                    }

                } else if (srcDocType != null) {
                    flag24 = (!srcDocType.trim().equals("*"))
                            && (DocDeliverableEx.class
                                    .isAssignableFrom(Class.forName(DocIntf
                                            .getHome(srcDocType))));
                    if (flag24)
                        postReverseDocDeliver(srcDocType, srcDocUnitId, srcDocNum,
                                aobj4, message);
                    else
                        reverseDocDeliver(srcDocType, srcDocUnitId, srcDocNum,
                                aobj4, message);
                    // In reverse mode a single source document is also stopped, so the reversed
                    // quantity is not offered for delivery again.
                    if (reverseMode) {
                        stopDocDeliver(srcDocType, srcDocUnitId, srcDocNum,
                                message);
                    }
                }
            }
            Object aobj2[] = null;
            String s15 = null;
            // reverseAndCopyNote returns {reversing note, copy}. The reversing note is closed as
            // DD for an aggregate and CN otherwise. The copy takes the target progress newProgress and,
            // when not aggregated, is delivered again. Children are relinked: reversing children
            // to the reversing note, copies to the copy.
            if (reverseMode) {
                String as2[] = reverseAndCopyNote(unitId,
                        gdnNum, aggregated);
                String s42 = as2[0];
                s15 = as2[1];
                namedstatement
                        .prepare("UPDATE GDN SET PROGRESS = :PROGRESS WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
                namedstatement.setBigDecimal("UNIT_ID", unitId);
                namedstatement.setString("PROGRESS", aggregated ? "DD"
                        : "CN");
                namedstatement.setString("GDN_NUM", s42);
                namedstatement.executeUpdate();
                namedstatement.setString("PROGRESS", newProgress);
                namedstatement.setString("GDN_NUM", s15);
                namedstatement.executeUpdate();
                if (aggregated) {
                    namedstatement
                            .prepare("UPDATE STB SET LDG_STB_NUM = :LDG_STB_NUM WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                    namedstatement.setBigDecimal("UNIT_ID", unitId);
                    namedstatement.setString("LDG_STB_NUM", s42);
                    for (int l3 = 0; l3 < as.length; l3++) {
                        namedstatement.setString("STB_NUM", as[l3]);
                        namedstatement.executeUpdate();
                    }

                    namedstatement.setString("LDG_STB_NUM", s15);
                    for (int i4 = 0; i4 < as1.length; i4++) {
                        namedstatement.setString("STB_NUM", as1[i4]);
                        namedstatement.executeUpdate();
                    }

                } else
                if (!WaiterFactory
                        .getWaiter(com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome.class)
                        .deliver(
                                new Object[] { unitId, s42 },
                                null, message))
                    throw new Exception(message.value);
                // Box, picking and rechecking notes are moved onto the copy so the redone steps
                // continue on it.
                if (boxReqd || boxSchd) {
                    namedstatement
                            .prepare("UPDATE BXN SET REL_DOC_NUM = :NEW_REL_DOC_NUM WHERE REL_DOC_TYPE = :REL_DOC_TYPE AND REL_DOC_UNIT_ID = :REL_DOC_UNIT_ID AND REL_DOC_NUM = :REL_DOC_NUM");
                    namedstatement.setString("NEW_REL_DOC_NUM", s15);
                    namedstatement.setString("REL_DOC_TYPE", "GDN");
                    namedstatement.setBigDecimal("REL_DOC_UNIT_ID",
                            unitId);
                    namedstatement.setString("REL_DOC_NUM", gdnNum);
                    namedstatement.executeUpdate();
                }
                if (pickReqd) {
                    namedstatement
                            .prepare("UPDATE PKN SET GDN_NUM = :NEW_GDN_NUM WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
                    namedstatement.setString("NEW_GDN_NUM", s15);
                    namedstatement.setBigDecimal("UNIT_ID", unitId);
                    namedstatement.setString("GDN_NUM", gdnNum);
                    namedstatement.executeUpdate();
                }
                if (rckReqd) {
                    namedstatement
                            .prepare("UPDATE CKR SET GDN_NUM = :NEW_GDN_NUM WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
                    namedstatement.setString("NEW_GDN_NUM", s15);
                    namedstatement.setBigDecimal("UNIT_ID", unitId);
                    namedstatement.setString("GDN_NUM", gdnNum);
                    namedstatement.executeUpdate();
                }
            }
            // When the note returns to FD in a location warehouse, its stock is registered as
            // pending location confirmation against the active note (the copy in reverse mode).
            if (newProgress.equals("FD") && stkAdopted && locAdopted) {
                if (arecordset == null)
                    arecordset = loadStbDataSets(unitId, gdnNum);
                RecordSet recordset18 = arecordset[0];
                RecordSet recordset21 = arecordset[1];
                RecordSet recordset29 = arecordset[2];
                if (recordset29.recordCount() > 0
                        && !boxedstockhome.registerLocationPending(
                                warehId, "CM", "GDN", unitId,
                                reverseMode ? s15 : gdnNum, recordset29, false,
                                message))
                    throw new Exception(message.value);
                if (recordset21.recordCount() > 0
                        && !assortedstockhome.registerLocationPending(
                                warehId, "CM", "GDN", unitId,
                                reverseMode ? s15 : gdnNum, recordset21, false,
                                message))
                    throw new Exception(message.value);
                if (recordset18.recordCount() > 0
                        && !stockhome.registerLocationPending(
                                warehId, "CM", "GDN", unitId,
                                reverseMode ? s15 : gdnNum, recordset18, false,
                                message))
                    throw new Exception(message.value);
            }
            namedstatement.close();
            // The hook and the audit entry are skipped for aggregates. Each child has already run
            // them in its own reverseDeliver.
            if (!aggregated) {
                WedgeManager
                        .run((new StringBuilder(String.valueOf(
                                GoodsDeliveryNoteWaiter.class.getName())))
                                    .append(".reverseDeliver").toString(), key);
                Object aobj5[] = {
                        WaiterFactory.getSession().getContext().getTopic(
                                "OWNER_CODE"), gdnNum };
                SysAuditHome sysaudithome = WaiterFactory
                        .getWaiter(com.jalratro.workbench.monitor.homeintf.SysAuditHome.class);
                sysaudithome
                        .audit(unitId,
                                "GOODS_DELIVERY_NOTE_UNDELIVER",
                                aobj5);
            }
            return result == null ? true
                    : WaiterFactory
                            .getWaiter(com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome.class)
                            .get(key, result, message);
        } catch (Exception exception) {
            ExceptionFormat.format(exception, message);
        }
        // Reached only through the catch block. Every success path returns above.
        TxUnit.setRollback();
        return false;
    }

    public boolean redo(Object key, VariantHolder<Object> result,
            VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) (((Object[]) key)[0]);
            String stbNum = (String) (((Object[]) key)[1]);
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());
            // 还原GDN
            statement
                    .prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID "
                            + "AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS ");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("GDN_NUM", stbNum);
            statement.setString("PROGRESS", "CN");
            statement.setString("NEW_PROGRESS", "PG");
            // This is a conditional state change: it only succeeds while PROGRESS is still "CN"
            // and moves it to "PG". Zero rows means a missing note or a wrong state, which are
            // reported with the same message.
            if (statement.executeUpdate() == 0) {
                // 出库单当前状态不允许还原
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("GDN"), stbNum));
            }
            // 检查STB状态并锁定
            statement
                    .prepare("UPDATE STB SET FSCL_UNIT_ID = FSCL_UNIT_ID WHERE UNIT_ID = :UNIT_ID AND "
                            + "STB_NUM = :STB_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED AND "
                            + "LDG_STB_NUM IS NULL");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("STB_NUM", stbNum);
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("GDN"), stbNum));
            }
            statement
                    .prepare("SELECT WAREH_ID, LGC_WAREH_ID, TTL_RWD FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("STB_NUM", stbNum);
            ResultSet rs = statement.executeQuery();
            // The row is known to exist because the locking update just matched it, so the result
            // of next() is not checked.
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            BigDecimal lgcWarehId = rs.getBigDecimal("LGC_WAREH_ID");
            BigDecimal ttlRwd = rs.getBigDecimal("TTL_RWD");
            rs.close();
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null,
                    "GOODS_DELIVERY_NOTE_REDO", warehId, message)) {
                throw new Exception(message.value);
            }
            // compareTo is used rather than equals so that a BigDecimal with a different scale,
            // such as 1 against 1.0, still matches UNKNOWN_ID.
            if (lgcWarehId != null
                    && lgcWarehId.compareTo(Global.UNKNOWN_ID) == 0) {
                statement
                        .prepare("UPDATE STB SET LGC_WAREH_ID = NULL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setString("STB_NUM", stbNum);
                statement.executeUpdate();
                // STB_DTL无需处理。
            }
            // 有返利时清除返利
            if (ttlRwd != null && ttlRwd.compareTo(BigDecimal.ZERO) != 0) {
                resetRewardTax(unitId, stbNum);
            }
            RecordSet docRecords = new RecordSet();
            // 查找来源单据
            statement
                    .prepare("SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM STB_DOC "
                            + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("STB_NUM", stbNum);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                    docRecords);
            // When source documents are linked, each one is stopped first, then the note's details
            // and UIDs are deleted and its totals cleared. A note with no STB_DOC rows keeps its
            // lines.
            if (docRecords.recordCount() > 0) {
                // 中止源单
                for (int i = 0; i < docRecords.recordCount(); i++) {
                    stopDocDeliver(
                            docRecords.getRecord(i).getField("SRC_DOC_TYPE")
                                    .getString(), docRecords.getRecord(i)
                                    .getField("SRC_DOC_UNIT_ID")
                                    .getNumber(), docRecords.getRecord(i)
                                    .getField("SRC_DOC_NUM").getString(),
                            message);
                }
                statement
                        .prepare("DELETE FROM STB_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setString("STB_NUM", stbNum);
                statement.executeUpdate();
                statement
                        .prepare("DELETE FROM STB_UID WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setString("STB_NUM", stbNum);
                statement.executeUpdate();
                statement
                        .prepare("UPDATE STB SET TTL_QTY = 0, TTL_VAL = 0, TTL_TAX = 0, TTL_MKV = NULL, TTL_COST = NULL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setString("STB_NUM", stbNum);
                statement.executeUpdate();
            }
            statement.close();
            // Registered extensions run after all database changes and inside the same
            // transaction, so an exception thrown there rolls everything back through the catch
            // block.
            WedgeManager.run(GoodsDeliveryNoteWaiter.class.getName()
                    + ".redo", key);
            // A null result skips reloading the note. Otherwise the reloaded note becomes the
            // return value, so a failed get also reports failure.
            return (result == null) ? true
                    : WaiterFactory
                            .getWaiter(GoodsDeliveryNoteHome.class).get(
                            key, result, message);
        } catch (Exception ex) {
            // Every failure, including permission and state checks, ends here. The caller gets
            // false and a formatted message, and the transaction is marked for rollback instead of
            // having the exception propagate.
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();
        }
        return false;
    }

    public boolean abolish(Object key, VariantHolder<Object> result,
            VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) (((Object[]) key)[0]);
            String stbNum = (String) (((Object[]) key)[1]);
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());
            // A single statement checks the state and cancels the note. It requires the note to be
            // unsuspended, uncancelled and not ledgered, and its GDN to have progress "PG" or
            // "CN". Zero rows means the note cannot be abolished.
            statement
                    .prepare("UPDATE STB SET CANCELLED = :NEW_CANCELLED "
                            + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND SUSPENDED = :SUSPENDED AND "
                            + "CANCELLED = :CANCELLED AND LDG_STB_NUM IS NULL AND EXISTS(SELECT 1 FROM GDN "
                            + "WHERE UNIT_ID = STB.UNIT_ID AND GDN_NUM = STB.STB_NUM AND "
                            + "PROGRESS IN ('PG', 'CN'))");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("STB_NUM", stbNum);
            statement.setString("NEW_CANCELLED", "T");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");

            if (statement.executeUpdate() == 0) {
                // 出库单当前状态不允许作废
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                        DataModel.getDefault().getCaption("GDN"), stbNum));
            }
            statement
                    .prepare("SELECT A.WAREH_ID, A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, "
                            + "A.SRC_DOC_NUM, B.PROGRESS FROM STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND "
                            + "A.STB_NUM = B.GDN_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("STB_NUM", stbNum);
            ResultSet rs = statement.executeQuery();
            // A row is guaranteed because the update's EXISTS clause required the matching GDN
            // that this inner join needs.
            rs.next();
            String srcDocType = rs.getString("SRC_DOC_TYPE");
            BigDecimal srcDocUnitId =  rs.getBigDecimal("SRC_DOC_UNIT_ID");
            String srcDocNum = rs.getString("SRC_DOC_NUM");
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            String progress = rs.getString("PROGRESS");
            rs.close();
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome
                    .validate(null, "GOODS_DELIVERY_NOTE_ABOLISH",
                            warehId, message)) {
                throw new Exception(message.value);
            }
            RecordSet docRecords = new RecordSet();
            // 查找来源单据
            statement
                    .prepare("SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM STB_DOC "
                            + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("STB_NUM", stbNum);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                    docRecords);
            if (docRecords.recordCount() > 0) {
                // Linked source documents are stopped only when the GDN had reached "CN". With no
                // STB_DOC rows, the single source stored on STB is stopped instead, provided all
                // three fields are present.
                if (progress.equals("CN")) {
                    // 中止源单
                    for (int i = 0; i < docRecords.recordCount(); i++) {
                        stopDocDeliver(docRecords.getRecord(i)
                                .getField("SRC_DOC_TYPE").getString(),
                                docRecords.getRecord(i)
                                        .getField("SRC_DOC_UNIT_ID")
                                        .getNumber(), docRecords.getRecord(
                                        i).getField("SRC_DOC_NUM")
                                        .getString(), message);
                    }
                }
            } else if (srcDocType != null && srcDocUnitId != null
                    && srcDocNum != null && srcDocNum.length() > 0) {
                // 中止源单
                stopDocDeliver(srcDocType, srcDocUnitId, srcDocNum, message);
            }
            if (srcDocType != null && srcDocUnitId != null
                    && srcDocNum != null && srcDocNum.length() > 0) {
                // A GDN source with number "*" marks a parent note. Each child that points to it
                // through LDG_STB_NUM is unlinked, abolished recursively, and then linked back.
                // The unlink is required because abolish only matches rows whose LDG_STB_NUM is
                // null.
                if (srcDocType.equals("GDN") && srcDocNum != null
                        && srcDocNum.equals("*")) {
                    // 如果为总店的出库单。则需要把所有的下级店单据的转到其它单号，然后作废订单，最后还原为下级店单据
                    statement
                            .prepare("SELECT STB_NUM FROM STB WHERE UNIT_ID = :UNIT_ID AND LDG_STB_NUM = :LDG_STB_NUM");
                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("LDG_STB_NUM", stbNum);
                    RecordSet childRecords = new RecordSet();
                    RecordSetHelper.loadFromResultSet(
                            statement.executeQuery(), childRecords);
                    statement
                            .prepare("UPDATE STB SET LDG_STB_NUM = :LDG_STB_NUM WHERE UNIT_ID = :UNIT_ID AND "
                                    + "STB_NUM = :STB_NUM");
                    statement.setBigDecimal("UNIT_ID", unitId);
                    // Going through WaiterFactory makes each child's abolish use the
                    // factory-provided waiter rather than calling this instance directly.
                    GoodsDeliveryNoteHome goodsDeliveryNoteHome = WaiterFactory
                            .getWaiter(GoodsDeliveryNoteHome.class);
                    // 变更为没有关联
                    for (int i = 0; i < childRecords.recordCount(); i++) {
                        statement.setString("STB_NUM", childRecords
                                .getRecord(i).getField("STB_NUM")
                                .getString());
                        statement.setString("LDG_STB_NUM", null);
                        statement.executeUpdate();
                        // If any child fails, the whole abolish fails. Children already processed
                        // are restored by the rollback.
                        if (!goodsDeliveryNoteHome.abolish(new Object[] {
                                unitId,
                                childRecords.getRecord(i)
                                        .getField("STB_NUM").getString() },
                                result, message)) {
                            throw new Exception(message.value);
                        }
                        // 变更为原来的关联
                        statement.setString("STB_NUM", childRecords
                                .getRecord(i).getField("STB_NUM")
                                .getString());
                        statement.setString("LDG_STB_NUM", stbNum);
                        statement.executeUpdate();

                    }
                    statement.close();
                } else {
                    // Any other source has its delivery task terminated. A failure there aborts
                    // the abolish with the task's message.
                    GoodsDeliveryTaskHome goodsDeliveryTaskHome = WaiterFactory
                            .getWaiter(GoodsDeliveryTaskHome.class);
                    if (!goodsDeliveryTaskHome.terminate(unitId, srcDocType,
                            srcDocUnitId, srcDocNum, message)) {
                        throw new Exception(message.value);
                    }
                }
                // 需要把SKU与单的关联关系删除
                if (srcDocType.equals("CDO")) {
                    statement
                            .prepare("DELETE FROM STB_DOC WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("STB_NUM", stbNum);
                    statement.executeUpdate();

                    statement
                            .prepare("DELETE FROM STB_DOC_DTL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("STB_NUM", stbNum);
                    statement.executeUpdate();

                    statement
                            .prepare("DELETE FROM STB_DOC_UID WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                    statement.setBigDecimal("UNIT_ID", unitId);
                    statement.setString("STB_NUM", stbNum);
                    statement.executeUpdate();
                }
            }
            // The audit record carries the session's OWNER_CODE and the note number.
            Object[] auditArgs = new Object[] {
                    WaiterFactory.getSession().getContext()
                            .getTopic("OWNER_CODE"), stbNum };
            SysAuditHome sysAuditHomeH = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            sysAuditHomeH.audit(unitId, "GOODS_DELIVERY_NOTE_ABOLISH",
                    auditArgs);
            WedgeManager.run(GoodsDeliveryNoteWaiter.class.getName()
                    + ".abolish", key);
            statement.close();
            return (result == null) ? true
                    : WaiterFactory
                            .getWaiter(GoodsDeliveryNoteHome.class).get(
                            key, result, message);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();
        }
        return false;
    }

    public boolean suspend(Object key, VariantHolder<Object> result,
            VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) (((Object[]) key)[0]);
            String stbNum = (String) (((Object[]) key)[1]);
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());
            // The warehouse is read before the permission check so that the permission can be
            // validated per warehouse. A missing note makes getBigDecimal fail, and the failure is
            // reported through the catch block.
            statement
                    .prepare("SELECT WAREH_ID FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("STB_NUM", stbNum);
            ResultSet rs = statement.executeQuery();
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            rs.close();
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null,
                    "GOODS_DELIVERY_NOTE_SUSPEND", warehId, message)) {
                throw new Exception(message.value);
            }
            // Suspension is allowed only while the GDN has not reached the progress value set for
            // its flag combination. When CNSN_REQD is "T" that value is "CD" whatever VEH_REQD
            // holds. Otherwise it is "VD" when VEH_REQD is "T" and "DD" when it is "F".
            statement
                    .prepare("UPDATE STB SET SUSPENDED = :NEW_SUSPENDED "
                            + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND SUSPENDED = :SUSPENDED AND "
                            + "CANCELLED = :CANCELLED AND EXISTS(SELECT 1 FROM GDN WHERE "
                            + "UNIT_ID = STB.UNIT_ID AND GDN_NUM = STB.STB_NUM AND "
                            + "((CNSN_REQD = :CNSN_REQD1 AND PROGRESS <> :PROGRESS1) OR "
                            + "(VEH_REQD = :VEH_REQD2 AND CNSN_REQD = :CNSN_REQD2 AND PROGRESS <> :PROGRESS2) OR "
                            + "(VEH_REQD = :VEH_REQD3 AND CNSN_REQD = :CNSN_REQD3 AND PROGRESS <> :PROGRESS3)))");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("STB_NUM", stbNum);
            statement.setString("NEW_SUSPENDED", "T");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            statement.setString("VEH_REQD2", "T");
            statement.setString("VEH_REQD3", "F");
            statement.setString("CNSN_REQD1", "T");
            statement.setString("CNSN_REQD2", "F");
            statement.setString("CNSN_REQD3", "F");
            statement.setString("PROGRESS1", "CD");
            statement.setString("PROGRESS2", "VD");
            statement.setString("PROGRESS3", "DD");
            // Zero rows covers a missing note, a note already suspended or cancelled, and a GDN
            // past the allowed progress.
            if (statement.executeUpdate() == 0) {
                // 出库单当前状态不允许暂停
                throw new IllogicException(
                        MessageFormat
                                .format(DataModel.getDefault()
                                        .getSentence(
                                                "MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                                        DataModel.getDefault().getCaption(
                                                "GDN"), stbNum));
            }

            Object[] auditArgs = new Object[] {
                    WaiterFactory.getSession().getContext()
                            .getTopic("OWNER_CODE"), stbNum };
            SysAuditHome sysAuditHomeH = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            sysAuditHomeH.audit(unitId, "GOODS_DELIVERY_NOTE_SUSPEND",
                    auditArgs);

            statement.close();
            return (result == null) ? true
                    : WaiterFactory
                            .getWaiter(GoodsDeliveryNoteHome.class).get(
                            key, result, message);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();
        }
        return false;
    }

    public boolean resume(Object key, VariantHolder<Object> result,
            VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) (((Object[]) key)[0]);
            String stbNum = (String) (((Object[]) key)[1]);
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());
            statement
                    .prepare("SELECT WAREH_ID FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("STB_NUM", stbNum);
            ResultSet rs = statement.executeQuery();
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            rs.close();
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null,
                    "GOODS_DELIVERY_NOTE_RESUME", warehId, message)) {
                throw new Exception(message.value);
            }
            // Resume only checks the suspended and cancelled flags; GDN progress is not consulted.
            statement
                    .prepare("UPDATE STB SET SUSPENDED = :NEW_SUSPENDED "
                            + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND SUSPENDED = :SUSPENDED AND "
                            + "CANCELLED = :CANCELLED ");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("STB_NUM", stbNum);
            statement.setString("NEW_SUSPENDED", "F");
            statement.setString("SUSPENDED", "T");
            statement.setString("CANCELLED", "F");
            // Zero rows means the note is not currently suspended, or it has been cancelled.
            if (statement.executeUpdate() == 0) {
                // 出库单当前状态不允许恢复
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_RESUMED"),
                        DataModel.getDefault().getCaption("GDN"), stbNum));
            }

            Object[] auditArgs = new Object[] {
                    WaiterFactory.getSession().getContext()
                            .getTopic("OWNER_CODE"), stbNum };
            SysAuditHome sysAuditHomeH = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            sysAuditHomeH.audit(unitId, "GOODS_DELIVERY_NOTE_RESUME",
                    auditArgs);

            statement.close();
            return (result == null) ? true
                    : WaiterFactory
                            .getWaiter(GoodsDeliveryNoteHome.class).get(
                            key, result, message);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();
        }
        return false;
    }

    public boolean remove(Object primarykey, VariantHolder<String> errorHolder) {
        try {
            // primarykey must be an Object[] of {owner id as BigDecimal, note number as String};
            // the same array is passed on to removeByKey and the wedges.
            BigDecimal ownerId = (BigDecimal) ((Object[]) primarykey)[0];
            String gdnNum = (String) ((Object[]) primarykey)[1];

            // The caller's key must belong to the session's owner; otherwise the delete is
            // rejected before anything is touched.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
                equals(ownerId)) {
                throw new IllegalArgumentException();
            }

            NamedStatement nst = new NamedStatement(TxUnit.getConnection());
            // The no-op update locks the GDN row and checks it in one step: exactly one row must
            // match, in progress PG or CN, with a live STB that is not itself attached to a
            // loading note. Any other count means the note cannot be deleted here.
            nst.prepare(
                    "UPDATE GDN SET PROGRESS = PROGRESS " +
                    "WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS IN (:PROG_1, :PROG_2)" +
                    " AND EXISTS(SELECT 1 FROM STB " + "WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM AND SUSPENDED = 'F' AND CANCELLED = 'F' AND LDG_STB_NUM IS NULL)");
            nst.setBigDecimal("UNIT_ID", ownerId);
            nst.setString("GDN_NUM", gdnNum);
            nst.setString("PROG_1", "PG");
            nst.setString("PROG_2", "CN");
            if (nst.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_DELETED"),
                        DataModel.getDefault().getCaption("GDN"),
                        gdnNum));
            }

            nst.prepare(
                    "SELECT A.WAREH_ID, A.BOX_REQD, A.BOX_SCHD, " +
                    "A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, " +
                    "B.PROGRESS " + "FROM STB A INNER JOIN GDN B ON " +
                    "(A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM) " +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
            nst.setBigDecimal("UNIT_ID", ownerId);
            nst.setString("STB_NUM", gdnNum);
            ResultSet rs = nst.executeQuery();
            // The guard update already proved that the STB row exists, so the result of next() is
            // not checked.
            rs.next();
            String srcDocType = rs.getString("SRC_DOC_TYPE");
            BigDecimal srcDocUnitId = rs.getBigDecimal("SRC_DOC_UNIT_ID");
            String srcDocNum = rs.getString("SRC_DOC_NUM");
            boolean boxReqd = BoolStr.getBoolean(rs.getString("BOX_REQD"));
            boolean boxSchd = BoolStr.getBoolean(rs.getString("BOX_SCHD"));
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            String progress = rs.getString("PROGRESS");
            rs.close();

            SysUserPaHome userPa = WaiterFactory.getWaiter(
                    SysUserPaHome.class);
            // The permission is checked against the note's warehouse, so the header must be read
            // before this check.
            if (!userPa.validate(null, "GOODS_DELIVERY_NOTE_DELETE", warehId,
                                 errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            RecordSet gdnDoc = new RecordSet();
            nst.prepare(
                    "SELECT SRC_DOC_TYPE, SRC_DOC_UNIT_ID, SRC_DOC_NUM FROM STB_DOC " +
                    "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
            nst.setBigDecimal("UNIT_ID", ownerId);
            nst.setString("STB_NUM", gdnNum);
            RecordSetHelper.loadFromResultSet(nst.executeQuery(), gdnDoc);
            // Source documents listed in STB_DOC take precedence over the single source held on
            // the STB header. With that list, deliveries are stopped only for a note still in
            // progress CN; with the header fallback, it happens at any allowed progress.
            if (gdnDoc.recordCount() > 0) {
                if (progress.equals("CN")) {
                    for (int i = 0; i < gdnDoc.recordCount(); i++) {
                        stopDocDeliver(gdnDoc.getRecord(i).getField(
                                "SRC_DOC_TYPE").getString(),
                                       gdnDoc.getRecord(i).getField(
                                "SRC_DOC_UNIT_ID").getNumber(),
                                       gdnDoc.getRecord(i).getField(
                                "SRC_DOC_NUM").getString(),
                                       errorHolder);
                    }
                }
            }
            else {
                if ( (srcDocType != null) && (srcDocUnitId != null) &&
                    (srcDocNum != null) && (srcDocNum.length() > 0)) {
                    stopDocDeliver(srcDocType, srcDocUnitId, srcDocNum,
                                   errorHolder);
                }
            }

            // Clear box
            if (boxReqd && !boxSchd) {
                BoxNoteHome boxNote = WaiterFactory.getWaiter(
                        BoxNoteHome.class);
                if (!boxNote.clearByRelDoc("GDN", ownerId, gdnNum, null,
                                           errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
                if (!boxNote.abolishByRelDoc("GDN", ownerId, gdnNum,
                                             errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }

            // Terminate delivery task, or detach and remove loading notes
            GoodsDeliveryTaskHome gdtm = WaiterFactory.getWaiter(
                    GoodsDeliveryTaskHome.class);
            // Only a complete source reference (non-null type, unit and a non-empty number)
            // reaches the task or loading-note handling; otherwise no task is terminated.
            if ( (srcDocType != null) && (srcDocUnitId != null) &&
                (srcDocNum != null) && (srcDocNum.length() > 0)) {
                // A source of "GDN"/"*" marks a loading note; the notes attached to it carry its
                // number in LDG_STB_NUM and are removed along with it.
                if (srcDocType.equals("GDN") && (srcDocNum != null) &&
                    (srcDocNum.equals("*"))) {
                    nst.prepare(
                            "SELECT STB_NUM FROM STB WHERE UNIT_ID = :UNIT_ID AND LDG_STB_NUM = :LDG_STB_NUM");
                    nst.setBigDecimal("UNIT_ID", ownerId);
                    nst.setString("LDG_STB_NUM", gdnNum);
                    RecordSet gndNumRS = new RecordSet();
                    RecordSetHelper.loadFromResultSet(nst.executeQuery(),
                            gndNumRS);

                    nst.prepare(
                            "UPDATE STB SET LDG_STB_NUM = :LDG_STB_NUM WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                    nst.setBigDecimal("UNIT_ID", ownerId);
                    GoodsDeliveryNoteHome gdnh = WaiterFactory.getWaiter(
                            GoodsDeliveryNoteHome.class);
                    for (int i = 0; i < gndNumRS.recordCount(); i++) {
                        nst.setString("STB_NUM",
                                      gndNumRS.getRecord(i).getField("STB_NUM").
                                      getString());
                        // The link is cleared before the recursive remove because the guard update
                        // refuses any note whose LDG_STB_NUM is set; without this the child delete
                        // would always fail.
                        nst.setString("LDG_STB_NUM", null);
                        nst.executeUpdate();
                        // The recursive call reuses this same transaction; a failure inside it has
                        // already flagged rollback, so throwing here stops the whole delete.
                        if (!gdnh.remove(
                                new Object[] {
                                ownerId,
                                gndNumRS.getRecord(i).getField("STB_NUM").
                                getString()}, errorHolder)) {
                            throw new Exception(errorHolder.value);
                        }
                        nst.setString("STB_NUM",
                                      gndNumRS.getRecord(i).getField("STB_NUM").getString());
                        // The link is put back after the child's removal, before this note's own
                        // rows are deleted.
                        nst.setString("LDG_STB_NUM", gdnNum);
                        nst.executeUpdate();
                    }
                    // This closes the shared statement, yet it is prepared again below; later
                    // steps depend on prepare working after close.
                    nst.close();
                }
                else {
                    if (!gdtm.terminate(ownerId, srcDocType, srcDocUnitId,
                                        srcDocNum, errorHolder)) {
                        throw new Exception(errorHolder.value);
                    }
                }
            }

            // Delete extra attributes
            nst.prepare(
                    "DELETE FROM DOC_ATTR " +
                    "WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
            nst.setString("DOC_TYPE", "GDN");
            nst.setBigDecimal("DOC_UNIT_ID", ownerId);
            nst.setString("DOC_NUM", gdnNum);
            nst.executeUpdate();

            // Delete header and lines
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "STB";
            // The child tables are listed so that removeByKey deletes them along with the STB
            // header under the same key; GDN is removed afterwards on its own.
            rh.childTables = new String[] {
                             "STB_DTL", "STB_BXI", "STB_BOX", "STB_UID",
                             "STB_DOC", "STB_DOC_DTL", "STB_DOC_UID"
            };
            rh.removeByKey(primarykey);
            rh.table = "GDN";
            rh.childTables = null;
            rh.removeByKey(primarykey);

            // Audit
            Object[] args = new Object[] {
                            WaiterFactory.getSession().getContext().getTopic(
                    "OWNER_CODE"),
                            gdnNum};
            SysAuditHome audit = WaiterFactory.getWaiter(
                    SysAuditHome.class);
            audit.audit(ownerId, "GOODS_DELIVERY_NOTE_DELETE", args);
            nst.close();

            // Wedges registered under this method name run after the delete and the audit, inside
            // the same transaction.
            WedgeManager.run(GoodsDeliveryNoteWaiter.class.getName() + ".remove",
                             primarykey);

            return true;
        }
        catch (Exception ex) {
            // Every failure, including the permission and guard errors, lands here: the message
            // goes into errorHolder, the transaction is marked for rollback and false is returned.
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean modify(
            Object keyValue,
            Object dataSets,
            VariantHolder<Object> changedKeyValue,
            VariantHolder<Object> changedDataSets,
            VariantHolder<String> errorMessage) {
        try {
            DeltaRecordSet header = ((DeltaRecordSet[]) dataSets)[0];
            DeltaRecordSet detail = ((DeltaRecordSet[]) dataSets)[1];
            // Box detail, box totals, product UIDs and document attributes are optional trailing
            // data sets. When the array is shorter, each is null and its save step is skipped.
            DeltaRecordSet boxDetail = ((DeltaRecordSet[]) dataSets).length >=
                    3 ? ((DeltaRecordSet[]) dataSets)[2] : null;
            DeltaRecordSet boxTotal = ((DeltaRecordSet[]) dataSets).length >=
                    4 ? ((DeltaRecordSet[]) dataSets)[3] : null;
            DeltaRecordSet prodUid = ((DeltaRecordSet[]) dataSets).length >= 5 ?
                    ((DeltaRecordSet[]) dataSets)[4] : null;
            DeltaRecordSet docAttr = ((DeltaRecordSet[]) dataSets).length >= 6 ?
                    ((DeltaRecordSet[]) dataSets)[5] : null;

            // The header must be empty or hold exactly one record in state 2; anything else is
            // rejected before any permission or database work. Later code reads getNewRecord(0)
            // and getOldRecord(0) freely, so it relies on this single-record shape.
            if (header.recordCount() > 1 ||
                    header.recordCount() == 1 &&
                    header.getState(0) != 2) {
                throw new IllegalArgumentException();
            }

            BigDecimal warehId = header.getNewRecord(0).getField("WAREH_ID").
                    getNumber();

            // The caller must hold GOODS_DELIVERY_NOTE_MODIFY for the warehouse on the new header
            // record. On refusal, the message written into errorMessage becomes the exception
            // text.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                    validate(null, "GOODS_DELIVERY_NOTE_MODIFY", warehId,
                             errorMessage)) {
                throw new Exception(errorMessage.value);
            }

            ResolveHelper helper = new ResolveHelper();

            helper.db = TxUnit.getConnection();

            // When no new key is supplied, the old key is reused. Otherwise, the GDN row and the
            // STB row with its four child tables are re-keyed, but only when the unit or the
            // number actually differs. The unit is compared with compareTo, so 1 and 1.0 count as
            // equal.
            if (changedKeyValue.value == null) {
                changedKeyValue.value = keyValue;
            } else {
                BigDecimal newUnitId = (BigDecimal) ( (Object[]) changedKeyValue.
                                                     value)[0];
                String newGdnNum = (String) ( (Object[]) changedKeyValue.value)[
                        1];

                if (! ( ( (BigDecimal) ( (Object[]) keyValue)[0]).compareTo(
                        newUnitId) == 0 &&
                        ( (String) ( (Object[]) keyValue)[1]).equals(newGdnNum))) {
                    helper.table = "GDN";
                    helper.changeKey(keyValue, changedKeyValue.value);

                    helper.table = "STB";
                    helper.childTables = new String[] {
                                         "STB_DTL", "STB_BXI", "STB_BOX",
                                         "STB_UID"};
                    helper.changeKey(keyValue, changedKeyValue.value);
                    helper.childTables = null;
                }
            }

            BigDecimal unitId = (BigDecimal) ( (Object[]) changedKeyValue.value)[
                                0];
            String gdnNum = (String) ( (Object[]) changedKeyValue.value)[1];

            // The owner check runs against the possibly new key. Because it sits inside the try, a
            // failure here also rolls back any re-keying done above.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").
                equals(unitId)) {
                throw new IllegalArgumentException();
            }

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // PROGRESS = PROGRESS changes nothing. The statement serves as a guarded existence
            // check that also takes the row lock. It matches only when the note is in progress
            // "PG" and its STB twin is not suspended, not cancelled and not consolidated
            // (LDG_STB_NUM is null). Any count other than 1 means the document may not be
            // modified.
            ns.prepare(
                    "UPDATE GDN SET PROGRESS = PROGRESS" + " WHERE UNIT_ID = :UNIT_ID" +
                    " AND GDN_NUM = :GDN_NUM" + " AND PROGRESS = :PROGRESS" +
                    " AND EXISTS(SELECT 1 FROM STB" +
                    " WHERE UNIT_ID = GDN.UNIT_ID" + " AND STB_NUM = GDN.GDN_NUM" +
                    " AND SUSPENDED = 'F' AND CANCELLED = 'F' AND LDG_STB_NUM IS NULL)"
                    );
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("GDN_NUM", gdnNum);
            ns.setString("PROGRESS", "PG");

            if (ns.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                        DataModel.getDefault().getCaption("GDN"),
                        gdnNum));
            }

            Date now = WaiterFactory.
                        getWaiter(SysInformationHome.class).now();

            // Without a location, LOC_ID is forced to Global.GLOBAL_ID. With a location adopted,
            // LOC_ID must be filled or the call fails.
            if (!BoolStr.getBoolean(header.getNewRecord(0).getField("LOC_ADOPTED").
                                    getString())) {
                header.getNewRecord(0).getField("LOC_ID").setNumber(Global.
                        GLOBAL_ID);
            } else if (header.getNewRecord(0).getField("LOC_ID").isNull()) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().getSentence("MSG_ITEM_HAS_NOT_BEEN_SET"),
                        DataModel.getDefault().getCaption("DELIV_LOC")));
            }

            if (header.getNewRecord(0).getField("DOC_DATE").isNull()) {
                header.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }

            if (header.getNewRecord(0).getField("INST_STL").isNull()) {
                header.getNewRecord(0).getField("INST_STL").setString("F");
            }

            // This runs after the DOC_DATE default so that FSCL_DATE can copy the document date
            // even when DOC_DATE was just set to now.
            if (BoolStr.getBoolean(header.getNewRecord(0).getField(
                    "FSCL_DATE_APTD").getString()) &&
                header.getNewRecord(0).getField("FSCL_DATE").isNull()) {
                header.getNewRecord(0).getField("FSCL_DATE").setDate(
                        header.getNewRecord(0).getField("DOC_DATE").getDate());
            }

            // Operator fields and OP_TIME are always overwritten from the session, whatever the
            // client sent.
            header.getNewRecord(0).getField("OPR_ID").setNumber(
                    (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic("USER_ID"));
            header.getNewRecord(0).getField("OPR_NUM").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NUMBER"));
            header.getNewRecord(0).getField("OPR_NAME").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NAME"));
            header.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            helper.table = "GDN";
            helper.option = 1;

            HashMap<String, Object> ownerKey = new HashMap<String, Object>();

            ownerKey.put("UNIT_ID", unitId);
            ownerKey.put("GDN_NUM", gdnNum);

            helper.foreignKeyValues = ownerKey;
            // These columns are left out of the GDN save, so workflow-managed fields such as
            // PROGRESS and delivery times are not changed by this edit.
            helper.omitFields = new String[] {
                                "VWC_NUM", "CSB_NUM",
                                "FTCHR_ID", "FTCH_ST_TIME", "FTCH_FIN_TIME",
                                "DLVR_ID", "DELIV_TIME",
                                "CNGNR_ID", "CNSN_TIME", "PROGRESS"};
            helper.save(header);

            helper.table = "STB";
            ownerKey.clear();
            ownerKey.put("UNIT_ID", unitId);
            ownerKey.put("STB_NUM", gdnNum);

            helper.foreignKeyValues = ownerKey;
            helper.omitFields = new String[] {
                                "TTL_EXPD_QTY", "TTL_EXPD_BOX",
                                "TTL_QTY", "TTL_BOX",
                                "TTL_PACK", "TTL_VAL", "TTL_TAX",
                                "TTL_MKV", "TTL_WGT", "TTL_COST", "COST_CHG",
                                "POST_CTRL", "EFFECTIVE", "SUSPENDED",
                                "CANCELLED", "IS_REV"
            };
            // The same header record is saved a second time into STB under STB_NUM. Totals and
            // status flags are omitted here because they are recalculated below or managed
            // elsewhere.
            helper.save(header);

            if (detail.recordCount() > 0) {
                helper.table = "STB_DTL";
                helper.omitFields = null;
                helper.save(detail);

                ResolveHelper.Aggregate[] aggs = new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(0, "EXPD_QTY",
                                                    "TTL_EXPD_QTY"),
                        new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"),
                        new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL"),
                        new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX"),
                        new ResolveHelper.Aggregate(0, "MKV", "TTL_MKV"),
                        new ResolveHelper.Aggregate(0, "COST", "TTL_COST")
                };

                // Totals are aggregated from the saved STB_DTL rows, not from the client's values.
                // Each results index matches the position in aggs.
                Object[] results = helper.aggregate(aggs, "STB");
                BigDecimal ttlWgt = DocumentCalculator.weigh(TxUnit.getConnection(),
                        "STB", "STB_DTL", new String[] { "UNIT_ID", "STB_NUM" },
                        new Object[] { unitId, gdnNum }, "TTL_WGT", "QTY");

                if (header.recordCount() == 1) {
                    header.getNewRecord(0).getField("TTL_EXPD_QTY").setNumber( (
                            BigDecimal) results[0]);
                    header.getNewRecord(0).getField("TTL_QTY").setNumber(
                            (BigDecimal) results[1]);
                    header.getNewRecord(0).getField("TTL_VAL").setNumber( (
                            BigDecimal) results[2]);
                    header.getNewRecord(0).getField("TTL_TAX").setNumber( (
                            BigDecimal) results[3]);
                    header.getNewRecord(0).getField("TTL_MKV").setNumber( (
                            BigDecimal) results[4]);
                    header.getNewRecord(0).getField("TTL_COST").setNumber( (
                            BigDecimal) results[5]);

                    RecordField field = header.getNewRecord(0).getField("TTL_WGT");

                    // TTL_WGT is set only when the header format carries that field.
                    if (field != null) {
                        field.setNumber(ttlWgt);
                    }
                }
            }

            if (boxDetail != null && boxDetail.recordCount() > 0) {
                helper.table = "STB_BXI";
                helper.omitFields = null;
                // The listener is attached only for the STB_BXI save and detached right after, so
                // later saves run without it.
                helper.listener = WaiterFactory.
                                   getWaiter(EigenStringHome.class).
                                  getResolveListener();
                helper.save(boxDetail);
                helper.listener = null;

                ResolveHelper.Aggregate[] aggs = new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(0, "EXPD_BOX",
                                                    "TTL_EXPD_BOX"),
                        new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX")
                };

                // Box totals from STB_BXI are written first. If STB_BOX is also supplied, its
                // aggregate below overwrites TTL_BOX.
                Object[] results = helper.aggregate(aggs, "STB");

                if (header.recordCount() == 1) {
                    header.getNewRecord(0).getField("TTL_EXPD_BOX").setNumber( (
                            BigDecimal) results[0]);
                    header.getNewRecord(0).getField("TTL_BOX").setNumber( (
                            BigDecimal) results[1]);
                }
            }

            String srcDocType = header.getNewRecord(0).getField(
                    "SRC_DOC_TYPE").getString();
            String srcDocNum = header.getNewRecord(0).getField(
                    "SRC_DOC_NUM").getString();
            boolean boxSchd = BoolStr.getBoolean(header.getNewRecord(0).getField(
                    "BOX_SCHD").getString());
            boolean bxiEnabled = BoolStr.getBoolean(header.getNewRecord(0).getField(
                    "BXI_ENABLED").getString());

            if (boxTotal != null && boxTotal.recordCount() > 0) {
                helper.table = "STB_BOX";
                helper.omitFields = null;
                helper.save(boxTotal);

                ResolveHelper.Aggregate[] aggs = new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX")
                };

                Object[] results = helper.aggregate(aggs, "STB");

                if (header.recordCount() == 1) {
                    header.getNewRecord(0).getField("TTL_BOX").setNumber( (
                            BigDecimal) results[0]);
                }

                // Distribution runs only for a note whose source is of type GDN with source number
                // "*" and box scheduling on. In that case the received boxes are spread over the
                // STB documents consolidated under this note.
                if (srcDocType != null && srcDocType.equals("GDN") &&
                    srcDocNum.equals("*") && boxSchd) {
                    ns.prepare("SELECT A.STB_NUM, B.BOX_CODE, B.EXPD_BOX AS BOX"
                               + " FROM STB A INNER JOIN STB_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)"
                               + " WHERE A.UNIT_ID = :UNIT_ID"
                               + " AND A.LDG_STB_NUM = :LDG_STB_NUM"
                               + " ORDER BY A.STB_NUM, B.BOX_CODE");
                    ns.setBigDecimal("UNIT_ID", unitId);
                    ns.setString("LDG_STB_NUM", gdnNum);

                    RecordSet boxSet = new RecordSet();

                    RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                                      boxSet);

                    ArrayList<String> boxCodes = new ArrayList<String> ();

                    //得到本次收货箱码
                    for (int i = 0; i < boxTotal.recordCount(); i++) {
                        // Only boxTotal records in state 3 supply the box codes received in this
                        // call. If none are found, the whole distribution step is skipped.
                        if (boxTotal.getState(i) == 3) {
                            boxCodes.add(
                                    boxTotal.getNewRecord(i).getField("BOX_CODE").
                                    getString());
                        }
                    }

                    if (boxCodes != null && boxCodes.size() > 0) {
                        //去除不包含在收货箱码中的数据
                        for (int i = boxSet.recordCount() - 1; i >= 0; i--) {
                            // The loop walks backwards so deleting a record does not shift the
                            // indexes still to be visited. It drops boxes not received in this
                            // call and boxes with a zero count.
                            if (!boxCodes.contains(boxSet.getRecord(i).getField(
                                    "BOX_CODE").getString()) ||
                                boxSet.getRecord(i).getField("BOX").getNumber().compareTo(BigDecimal.
                                    ZERO) == 0) {
                                boxSet.delete(i);
                            }
                        }

                        boxSet.post();

                        if (boxSet.recordCount() > 0) {
                            //查询状态码摊派明细
                            ns.prepare("SELECT A.STB_NUM, B.PROD_ID, B.QTY"
                                       + " FROM STB A INNER JOIN STB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)"
                                       + " WHERE A.UNIT_ID = :UNIT_ID"
                                       + " AND A.LDG_STB_NUM = :LDG_STB_NUM"
                                       + " ORDER BY A.STB_NUM, B.PROD_ID");
                            ns.setBigDecimal("UNIT_ID", unitId);
                            ns.setString("LDG_STB_NUM", gdnNum);

                            RecordSet dtlSet = new RecordSet();

                            RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                    dtlSet);

                            //查询箱码明细摊派明细
                            ns.prepare("SELECT A.STB_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.BOX"
                                       + " FROM STB A INNER JOIN STB_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)"
                                       + " WHERE A.UNIT_ID = :UNIT_ID"
                                       + " AND A.LDG_STB_NUM = :LDG_STB_NUM"
                                       + " ORDER BY A.STB_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR");
                            ns.setBigDecimal("UNIT_ID", unitId);
                            ns.setString("LDG_STB_NUM", gdnNum);

                            RecordSet boxDtlSet = new RecordSet();

                            RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                    boxDtlSet);

                            //摊派收货箱码
                            distributeBoxContents(boxSet,
                                                  bxiEnabled ? boxDtlSet :
                                                  null,
                                                  dtlSet);

                            ns.prepare(
                                    "SELECT STB_NUM FROM STB WHERE UNIT_ID = :UNIT_ID AND LDG_STB_NUM = :LDG_STB_NUM");
                            ns.setBigDecimal("UNIT_ID", unitId);
                            ns.setString("LDG_STB_NUM", gdnNum);

                            RecordSet stbNums = new RecordSet();

                            RecordSetHelper.loadFromResultSet(ns.executeQuery(),
                                    stbNums);

                            ns.prepare(
                                    "UPDATE STB SET LDG_STB_NUM = :LDG_STB_NUM WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                            ns.setBigDecimal("UNIT_ID", unitId);

                            GoodsDeliveryNoteHome gdnHome = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.
                                    class);

                            for (int i = 0; i < stbNums.recordCount(); i++) {
                                String stbNum = stbNums.getRecord(i).getField(
                                        "STB_NUM").getString();

                                // Only consolidated documents that still have a matching received
                                // box after filtering are reworked. The others keep their expected
                                // quantities unchanged.
                                if (boxSet.locate(0,
                                                  "STB_NUM", stbNum,
                                                  0) >= 0) {
                                    ns.setString("STB_NUM", stbNum);
                                    // LDG_STB_NUM is cleared before the nested modify call because
                                    // that call's own guarded UPDATE requires LDG_STB_NUM IS NULL
                                    // and would otherwise reject the child document. It is
                                    // restored to gdnNum right after the nested call succeeds.
                                    ns.setString("LDG_STB_NUM", null);
                                    ns.executeUpdate();

                                    VariantHolder<Object> stb = new VariantHolder<Object> ();

                                    stb.value = new TransientRecordSet[] {
                                            new TransientRecordSet(),
                                            new TransientRecordSet(),
                                            new TransientRecordSet(),
                                            new TransientRecordSet()
                                    };

                                    // The consolidated document is loaded through this same home
                                    // into four transient sets, in the order header, detail, box
                                    // detail and box total.
                                    if (!gdnHome.get(new Object[] { unitId, stbNum }, stb,
                                                     errorMessage)) {
                                        throw new Exception(errorMessage.value);
                                    }

                                    RecordSet byKeyHeader = ((RecordSet[]) stb.value)[
                                            0];
                                    RecordSet byKeyDtl = ((RecordSet[]) stb.value)[
                                            1];
                                    RecordSet byKeyBxi = ((RecordSet[]) stb.value)[
                                            2];
                                    RecordSet byKeyBox = ((RecordSet[]) stb.value)[
                                            3];

                                    //更新箱码汇总
                                    for (int j = 0; j < boxSet.recordCount(); j++) {
                                        if (boxSet.getRecord(j).getField(
                                                "STB_NUM").getString().equals(
                                                        stbNum)) {
                                            // Box totals are matched by BOX_CODE and box detail by
                                            // class, color, edition and eigen string. Detail rows
                                            // are matched by PROD_ID. A source row with no match
                                            // is ignored.
                                            int index = byKeyBox.locate(0,
                                                    "BOX_CODE",
                                                    boxSet.getRecord(j).getField(
                                                            "BOX_CODE").getString(),
                                                    0);

                                            if (index >= 0) {
                                                Record record = byKeyBox.getRecord(index);
                                                BigDecimal expdBox = record.getField(
                                                        "EXPD_BOX").getNumber();
                                                BigDecimal box = boxSet.getRecord(j).getField(
                                                        "BOX").getNumber();

                                                // Deduction only happens when both the expected
                                                // count and the received count are non-zero. For
                                                // example, EXPD_BOX 10 with BOX 3 becomes 7, while a
                                                // zero on either side leaves the record untouched.
                                                if (expdBox.compareTo(BigDecimal.
                                                        ZERO) != 0 &&
                                                    box.compareTo(BigDecimal.
                                                            ZERO) != 0) {
                                                    record.getField("EXPD_BOX").
                                                            setNumber(expdBox.
                                                            subtract(box));
                                                    record.post();
                                                }
                                            }
                                        }
                                    }

                                    //更新箱码明细
                                    for (int j = 0; j < boxDtlSet.recordCount();
                                         j++) {
                                        if (boxDtlSet.getRecord(j).getField(
                                                "STB_NUM").getString().equals(
                                                        stbNum)) {
                                            int index = byKeyBxi.locate(0,
                                                    new String[] { "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" },
                                                    new Object[] {
                                                    boxDtlSet.getRecord(j).
                                                    getField("PROD_CLS_ID").
                                                    getNumber(),
                                                    boxDtlSet.getRecord(j).
                                                    getField("COLOR_ID").
                                                    getNumber(),
                                                    boxDtlSet.getRecord(j).
                                                    getField("EDITION").
                                                    getString(),
                                                    boxDtlSet.getRecord(j).
                                                    getField("EGN_STR").
                                                    getString()
                                            },
                                                    0);

                                            if (index >= 0) {
                                                Record record = byKeyBxi.getRecord(index);
                                                BigDecimal expdBox = record.getField(
                                                        "EXPD_BOX").getNumber();
                                                BigDecimal box = boxDtlSet.getRecord(j).
                                                                 getField("BOX").
                                                                 getNumber();

                                                if (expdBox.compareTo(BigDecimal.
                                                        ZERO) != 0 &&
                                                    box.compareTo(BigDecimal.
                                                            ZERO) != 0) {
                                                    record.getField("EXPD_BOX").
                                                            setNumber(expdBox.
                                                            subtract(box));
                                                    record.post();
                                                }
                                            }
                                        }
                                    }

                                    //更新状态码明细
                                    for (int j = 0; j < dtlSet.recordCount(); j++) {
                                        if (dtlSet.getRecord(j).getField(
                                                "STB_NUM").getString().equals(
                                                        stbNum)) {
                                            int index = byKeyDtl.locate(0,
                                                    "PROD_ID",
                                                    dtlSet.getRecord(j).getField(
                                                            "PROD_ID").getNumber(),
                                                    0);

                                            if (index >= 0) {
                                                Record record = byKeyDtl.getRecord(index);
                                                BigDecimal expdQty = record.getField(
                                                        "EXPD_QTY").getNumber();
                                                BigDecimal qty = dtlSet.getRecord(j).
                                                                 getField("QTY").
                                                                 getNumber();

                                                if (expdQty.compareTo(BigDecimal.
                                                        ZERO) != 0 &&
                                                    qty.compareTo(BigDecimal.
                                                            ZERO) != 0) {
                                                    record.getField("EXPD_QTY").
                                                            setNumber(expdQty.
                                                            subtract(qty));
                                                    record.post();
                                                }
                                            }
                                        }
                                    }

                                    DeltaRecordSet[] gdnDataSets = new
                                            DeltaRecordSet[] {
                                            new DeltaRecordSet(byKeyHeader.
                                            getFormat()),
                                            new DeltaRecordSet(),
                                            new DeltaRecordSet(),
                                            new DeltaRecordSet()
                                    };

                                    // The header record is appended with identical old and new
                                    // clones in state 2, so the nested modify passes its
                                    // single-modified-record check. It then rewrites the header
                                    // with its current values.
                                    gdnDataSets[0].append(0,
                                            2,
                                            (Record) byKeyHeader.getRecord(0).
                                            clone(),
                                            (Record) byKeyHeader.getRecord(0).
                                            clone());

                                    RecordSetHelper.saveToDeltaRecordSet(byKeyDtl,
                                            gdnDataSets[1]);

                                    RecordSetHelper.saveToDeltaRecordSet(byKeyBxi,
                                            gdnDataSets[2]);

                                    RecordSetHelper.saveToDeltaRecordSet(byKeyBox,
                                            gdnDataSets[3]);

                                    VariantHolder<Object> cKey = new VariantHolder<Object> ();

                                    // A fresh empty holder leaves changedKeyValue.value null, so
                                    // the nested call keeps the same key. Passing null for
                                    // changedDataSets skips building the echoed delta sets there.
                                    if (!gdnHome.modify(new Object[] { unitId, stbNum }, gdnDataSets,
                                                     cKey, null, errorMessage)) {
                                        throw new Exception(errorMessage.value);
                                    }

                                    ns.setString("STB_NUM", stbNum);
                                    ns.setString("LDG_STB_NUM", gdnNum);
                                    ns.executeUpdate();

                                    //删除多余箱码
                                    NamedStatement masterNs = new NamedStatement(TxUnit.getConnection());
                                    // After the nested save, box rows whose expected and received
                                    // counts are both zero are removed from that child document.
                                    masterNs.prepare("DELETE FROM STB_BOX WHERE EXPD_BOX = 0 AND BOX = 0 AND UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                                    masterNs.setBigDecimal("UNIT_ID", unitId);
                                    masterNs.setString("STB_NUM", stbNum);
                                    masterNs.executeUpdate();
                                }
                            }
                        }
                    }
                }
            }

            boolean uidAdopted = BoolStr.getBoolean(header.getNewRecord(0).getField(
                    "UID_ADOPTED").getString());
            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(
                    SysParameterHome.class);

            // When the header does not adopt UIDs, the DOC_UID_ENABLED system parameter can still
            // enable them for the GDN document type.
            if (!uidAdopted) {
                uidAdopted = BoolStr.getBoolean(new PatternedCodeTable(
                        sysParameterHome.getValue("DOC_UID_ENABLED")).get(
                        new String[] { "GDN" },
                        null));
            }

            if (uidAdopted && prodUid != null && prodUid.recordCount() > 0) {
                helper.table = "STB_UID";
                helper.save(prodUid);
            }

            if (docAttr != null && docAttr.recordCount() > 0) {
                helper.table = "DOC_ATTR";

                ownerKey.clear();
                ownerKey.put("DOC_TYPE", "GDN");
                ownerKey.put("DOC_UNIT_ID", unitId);
                ownerKey.put("DOC_NUM", gdnNum);

                helper.foreignKeyValues = ownerKey;
                helper.save(docAttr);
            }

            String oldSrcDocType = header.getOldRecord(0).getField("SRC_DOC_TYPE").
                                   getString();
            BigDecimal oldSrcDocUnitId = header.getOldRecord(0).getField(
                    "SRC_DOC_UNIT_ID").getNumber();
            String oldSrcDocNum = header.getOldRecord(0).getField("SRC_DOC_NUM").
                                  getString();
            String newSrcDocType = header.getNewRecord(0).getField("SRC_DOC_TYPE").
                                   getString();
            BigDecimal newSrcDocUnitId = header.getNewRecord(0).getField(
                    "SRC_DOC_UNIT_ID").getNumber();
            String newSrcDocNum = header.getNewRecord(0).getField("SRC_DOC_NUM").
                                  getString();

            // When any part of the source reference changes, delivery is stopped on the old source
            // and started on the new one. Each side is handled only when its type and number are
            // non-empty.
            if (!oldSrcDocType.equals(newSrcDocType) ||
                oldSrcDocUnitId != null && newSrcDocUnitId != null && oldSrcDocUnitId.compareTo(newSrcDocUnitId) != 0 ||
                !oldSrcDocNum.equals(newSrcDocNum)) {
                if (oldSrcDocType.length() > 0 && oldSrcDocNum.length() > 0) {
                    stopDocDeliver(oldSrcDocType, oldSrcDocUnitId, oldSrcDocNum, errorMessage);
                }

                if (newSrcDocType.length() > 0 && newSrcDocNum.length() > 0) {
                    startDocDeliver(newSrcDocType, newSrcDocUnitId, newSrcDocNum, errorMessage);
                }
            }

            // Echoed delta sets always come as six entries. Missing optional inputs leave their
            // slot as an empty set.
            if (changedDataSets != null) {
                DeltaRecordSet[] deltaDataSets = new DeltaRecordSet[] {
                                                 new DeltaRecordSet(),
                                                 new DeltaRecordSet(),
                                                 new DeltaRecordSet(),
                                                 new DeltaRecordSet(),
                                                 new DeltaRecordSet(),
                                                 new DeltaRecordSet()
                };

                RecordSetHelper.saveToDeltaRecordSet(header, deltaDataSets[0]);
                RecordSetHelper.saveToDeltaRecordSet(detail, deltaDataSets[1]);
                RecordSetHelper.saveToDeltaRecordSet(boxDetail,
                                                     deltaDataSets[2]);
                RecordSetHelper.saveToDeltaRecordSet(boxTotal, deltaDataSets[3]);

                if (prodUid != null) {
                    RecordSetHelper.saveToDeltaRecordSet(prodUid,
                            deltaDataSets[4]);
                }

                if (docAttr != null) {
                    RecordSetHelper.saveToDeltaRecordSet(docAttr,
                            deltaDataSets[5]);
                }

                changedDataSets.value = deltaDataSets;
            }

            ns.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Computes the reward for one goods delivery note as its total qualifying value times
     * rewardRatio, capped at rewardLimit. The reward is written to each detail line and to the
     * header, TAX is recomputed on the non-reward share, TTL_TAX is re-aggregated, and any
     * rounding drift is absorbed. Returns the header reward, or zero.
     */
    private BigDecimal calculateReward(BigDecimal unitId, String stbNum,
            BigDecimal rewardRatio, BigDecimal rewardLimit) throws Exception {
        try {
            String where = "";

            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);

            String categoryRange = sysParameterHome
                    .getValue("REWARD_PRODUCT_CATEGORY_RANGE");

            if (categoryRange != null && categoryRange.length() > 0) {
                where += "C.PROD_CAT_ID IN (";

                // Entries are separated by ';' and each one is quoted into the IN list as given.
                // An empty entry produces ''.
                String[] categories = categoryRange.split(String.valueOf(';'));

                for (int i = 0; i < categories.length; i++) {
                    where += (i > 0 ? "," : "") + "'" + categories[i] + "'";
                }

                where += ")";
            }

            String dateRange = sysParameterHome
                    .getValue("REWARD_PRODUCT_SALES_DATE_RANGE");

            if (dateRange != null && dateRange.length() > 0) {
                where += (where.length() > 0 ? " AND (" : "(");

                String[] ranges = dateRange.split(String.valueOf(';'));

                for (int i = 0; i < ranges.length; i++) {
                    // Each date range must be written as "from,to". An entry without a comma
                    // throws ArrayIndexOutOfBoundsException.
                    String fromDate = ranges[i].split(",")[0];
                    String toDate = ranges[i].split(",")[1];

                    where += (i > 0 ? " OR " : "")
                            + "C.SALES_DATE BETWEEN $STRTODATE$('" + fromDate
                            + "') AND $STRTODATE$('" + toDate + "')";
                }

                where += ")";
            }

            NamedStatement namedStatement = new NamedStatement(
                    TxUnit.getConnection());

            BigDecimal ttlVal = BigDecimal.ZERO;

            // When either filter is configured, the total is summed only over the matching detail
            // lines. Otherwise the header's stored TTL_VAL is used as is.
            if ((categoryRange != null && categoryRange.length() != 0)
                    || (dateRange != null && dateRange.length() != 0)) {
                namedStatement
                        .prepare("SELECT SUM(A.VAL) AS TTL_VAL FROM ((STB_DTL A "
                                + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                                + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                                + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM"
                                + (where.length() > 0 ? " AND " + where : ""));

                namedStatement.setBigDecimal("UNIT_ID", unitId);
                namedStatement.setString("STB_NUM", stbNum);

                ResultSet resultSet = namedStatement.executeQuery();

                if (resultSet.next()) {
                    ttlVal = resultSet.getBigDecimal("TTL_VAL");
                    ttlVal = ttlVal == null ? BigDecimal.ZERO : ttlVal;
                }

                resultSet.close();
            } else {
                namedStatement
                        .prepare("SELECT TTL_VAL FROM STB WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");

                namedStatement.setBigDecimal("UNIT_ID", unitId);
                namedStatement.setString("STB_NUM", stbNum);

                ResultSet resultSet = namedStatement.executeQuery();

                if (resultSet.next()) {
                    ttlVal = resultSet.getBigDecimal("TTL_VAL");
                    ttlVal = ttlVal == null ? BigDecimal.ZERO : ttlVal;
                }

                resultSet.close();
            }

            // With no positive qualifying value there is nothing to reward. The method returns
            // early and leaves the STB_DTL and STB rows unchanged.
            if (ttlVal.compareTo(BigDecimal.ZERO) <= 0) {
                return BigDecimal.ZERO;
            }

            BigDecimal ttlRwd = ttlVal.multiply(rewardRatio).setScale(2,
                    BigDecimal.ROUND_HALF_UP);

            // A negative limit is treated as zero, so the reward is capped to nothing rather than
            // turning negative.
            if (rewardLimit.compareTo(BigDecimal.ZERO) < 0) {
                rewardLimit = BigDecimal.ZERO;
            }

            // When the cap applies, the ratio is recomputed from the capped total so the per-line
            // update spreads exactly the cap. For example, VAL 10000, ratio 0.05 and limit 300
            // give 500.00, which is capped to 300.00 with ratio 0.0300.
            if (ttlRwd.compareTo(rewardLimit) > 0) {
                ttlRwd = rewardLimit;

                rewardRatio = ttlRwd.divide(ttlVal, 4,
                        BigDecimal.ROUND_HALF_UP);
            }

            // Calculate the reward for each detail of the goods delivery note.
            namedStatement
                    .prepare("UPDATE STB_DTL SET "
                            + "RWD = $ROUND$(VAL * "
                            + rewardRatio
                            + ","
                            + 2
                            + "), "
                            + "TAX = $ROUND$((VAL * (1 - "
                            + rewardRatio
                            + ")) * TAX_RATE / (1 + TAX_RATE),"
                            + 2
                            + ") "
                            + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM"
                            + (where.length() > 0 ? " AND EXISTS"
                                    + "(SELECT 1 FROM PRODUCT B "
                                    + "INNER JOIN PROD_CLS C "
                                    + "ON (B.PROD_CLS_ID = C.PROD_CLS_ID) "
                                    + "WHERE B.PROD_ID = STB_DTL.PROD_ID AND "
                                    + where + ")" : ""));

            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("STB_NUM", stbNum);

            namedStatement.executeUpdate();

            namedStatement
                    .prepare("UPDATE STB SET TTL_RWD = :TTL_RWD "
                            + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");

            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("STB_NUM", stbNum);

            namedStatement.setBigDecimal("TTL_RWD", ttlRwd);

            namedStatement.executeUpdate();

            // Aggregate the tax value of each detail of the goods delivery note
            // to its principal table.
            ResolveHelper resolveHelper = new ResolveHelper();

            resolveHelper.db = TxUnit.getConnection();

            resolveHelper.table = "STB_DTL";

            HashMap foreignKeyValues = new HashMap();

            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("STB_NUM", stbNum);

            resolveHelper.foreignKeyValues = foreignKeyValues;

            // This step must run after the TAX update, since TTL_TAX on STB is rebuilt from the
            // new per-line TAX values.
            resolveHelper.aggregate(new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
                    0, "TAX", "TTL_TAX"), },
                    "STB");

            // Check whether the total reward value is matched.
            BigDecimal ttlRwd2 = ttlRwd;

            namedStatement
                    .prepare("SELECT SUM(RWD) AS TTL_RWD "
                            + "FROM STB_DTL "
                            + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");

            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("STB_NUM", stbNum);

            ResultSet resultSet = namedStatement.executeQuery();

            if (resultSet.next()) {
                ttlRwd2 = resultSet.getBigDecimal("TTL_RWD");
            }

            resultSet.close();

            // When the per-line RWD values, each rounded to 2 places, do not add up to the header
            // total, the whole difference is taken off a single line. For example, a 300.00 cap
            // spread over three lines at 100.00 each stays exact, but rounding can leave the sum
            // 0.01 off. If SUM(RWD) is null because no line matched, ttlRwd2 becomes null and
            // compareTo throws.
            if (ttlRwd2.compareTo(ttlRwd) != 0) {
                BigDecimal prodId = null;

                // The correction goes to the highest-valued qualifying line, so the largest line
                // absorbs the rounding drift. The same filter is reused so only lines that
                // actually received a reward are candidates.
                namedStatement.prepare("SELECT A.PROD_ID, A.VAL FROM ((STB_DTL A "
                        + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                        + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM "
                        + (where.length() > 0 ? " AND " + where : "")
                        + " ORDER BY A.VAL DESC");

                namedStatement.setBigDecimal("UNIT_ID", unitId);
                namedStatement.setString("STB_NUM", stbNum);

                ResultSet resultSet2 = namedStatement.executeQuery();

                if (resultSet2.next()) {
                    prodId = resultSet2.getBigDecimal("PROD_ID");
                }

                resultSet2.close();

                if (prodId != null) {
                    namedStatement
                            .prepare("UPDATE STB_DTL SET "
                                    + "RWD = RWD - :RWD "
                                    + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM "
                                    + "AND PROD_ID = :PROD_ID");

                    namedStatement.setBigDecimal("UNIT_ID", unitId);
                    namedStatement.setString("STB_NUM", stbNum);
                    namedStatement.setBigDecimal("PROD_ID", prodId);

                    namedStatement.setBigDecimal("RWD", ttlRwd2.subtract(ttlRwd));

                    namedStatement.executeUpdate();
                }
            }

            namedStatement.close();

            return ttlRwd;
        } catch (Exception e) {
            throw new Exception(ExceptionFormat.format(e));
        }
    }

    /**
     * Removes the reward from one note. RWD and TTL_RWD are set to NULL, TAX is recomputed on the
     * full VAL, and TTL_TAX is re-aggregated.
     */
    private void clearReward(BigDecimal unitId, String stbNum) throws Exception {
        try {
            NamedStatement namedStatement = new NamedStatement(
                    TxUnit.getConnection());

            // Clear the reward of each detail of the goods delivery note.
            ResolveHelper resolveHelper = new ResolveHelper();

            resolveHelper.db = TxUnit.getConnection();

            resolveHelper.table = "STB_DTL";

            HashMap foreignKeyValues = new HashMap();

            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("STB_NUM", stbNum);

            resolveHelper.foreignKeyValues = foreignKeyValues;

            // The tax share inside a tax-inclusive value is VAL*r/(1+r). For example, VAL 113 at
            // rate 0.13 gives TAX 13.00.
            namedStatement
                    .prepare("UPDATE STB_DTL SET RWD = NULL, TAX = $ROUND$((VAL * TAX_RATE / (1 + TAX_RATE)),2) "
                            + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");

            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("STB_NUM", stbNum);

            namedStatement.executeUpdate();

            namedStatement
                    .prepare("UPDATE STB SET TTL_RWD = NULL "
                            + "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");

            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("STB_NUM", stbNum);

            namedStatement.executeUpdate();

            // Aggregate the tax value of each detail of the goods delivery note
            // to its principal table.
            resolveHelper.aggregate(new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
                    0, "TAX", "TTL_TAX"), },
                    "STB");

            namedStatement.close();
        } catch (Exception e) {
            throw new Exception(ExceptionFormat.format(e));
        }
    }

    /**
     * Rebuilds the box-content quantities from the delivery lines. Counters are zeroed first, then
     * each line's BOX count is added to the matching master rows and per-product detail rows of
     * the same note. Rows with no matching key are skipped.
     */
    private void distributeBoxContents(RecordSet stbDetails,
            RecordSet boxContentMaster, RecordSet boxContentDetails)
            throws Exception {
        NamedStatement namedStatement = new NamedStatement(
                TxUnit.getConnection());

        namedStatement
                .prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, "
                        + "TTL_QTY AS UNIT_QTY FROM BOX WHERE BOX_CODE = :BOX_CODE "
                        + "AND BXI_ENABLED = :BXI_ENABLED");

        namedStatement.setString("BXI_ENABLED", "T");

        NamedStatement namedStatement2 = new NamedStatement(
                TxUnit.getConnection());

        namedStatement2
                .prepare("SELECT PROD_ID, QTY FROM BOX_DTL WHERE BOX_CODE = :BOX_CODE");

        // Zeroing must come before accumulation, otherwise earlier totals would be double-counted.
        if (boxContentMaster != null) {
            /*
             * Clear all the value fields of the box content master dataset for
             * the EGN packages.
             */
            for (int m = 0; m < boxContentMaster.recordCount(); m++) {
                boxContentMaster.getRecord(m).getField("BOX")
                        .setNumber(BigDecimal.ZERO);
            }
        }

        /*
         * Clear all the value fields of the box content detail dataset for the
         * detailed items.
         */
        for (int d = 0; d < boxContentDetails.recordCount(); d++) {
            boxContentDetails.getRecord(d).getField("QTY")
                    .setNumber(BigDecimal.ZERO);
        }

        Object egnUnitQty = null;

        for (int i = 0; i < stbDetails.recordCount(); i++) {
            String stbNum = stbDetails.getRecord(i).getField("STB_NUM")
                    .getString();
            String boxCode = stbDetails.getRecord(i).getField("BOX_CODE")
                    .getString();
            BigDecimal boxQty = stbDetails.getRecord(i).getField("BOX")
                    .getNumber();

            // A box's EGN definition can match several master rows, and each of them receives the
            // full box count.
            if (boxContentMaster != null) {
                // Aggregate the EGN packages.
                namedStatement.setString("BOX_CODE", boxCode);

                ResultSet boxResultSet = namedStatement.executeQuery();

                while (boxResultSet.next()) {
                    BigDecimal prodClsId = boxResultSet
                            .getBigDecimal("PROD_CLS_ID");
                    BigDecimal colorId = boxResultSet.getBigDecimal("COLOR_ID");
                    String edition = boxResultSet.getString("EDITION");
                    String egnStr = boxResultSet.getString("EGN_STR");

                    int l = boxContentMaster.locate(0, new String[] {
                            "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR",
                            "STB_NUM" }, new Object[] { prodClsId, colorId,
                            edition, egnStr, stbNum }, 0);

                    if (l >= 0) {
                        boxContentMaster
                                .getRecord(l)
                                .getField("BOX")
                                .setNumber(
                                        (boxContentMaster.getRecord(l)
                                                        .getField("BOX")
                                                        .getNumber()).add(
                                                        boxQty));
                    }
                }

                boxResultSet.close();
            }

            if (boxContentDetails != null) {
                namedStatement2.setString("BOX_CODE", boxCode);

                ResultSet resultSet = namedStatement2.executeQuery();

                while (resultSet.next()) {
                    BigDecimal prodId = resultSet.getBigDecimal("PROD_ID");
                    BigDecimal qty = resultSet.getBigDecimal("QTY");

                    /*
                     * Aggregate the quantity of each different type of product.
                     */
                    int k = boxContentDetails.locate(0, new String[] {
                            "PROD_ID", "STB_NUM" }, new Object[] { prodId,
                            stbNum }, 0);

                    if (k >= 0) {
                        boxContentDetails
                                .getRecord(k)
                                .getField("QTY")
                                .setNumber(
                                        (boxContentDetails.getRecord(k)
                                                .getField("QTY").getNumber())
                                                .add(qty.multiply(boxQty)));
                    }
                }

                resultSet.close();
            }
        }

        namedStatement.close();
        namedStatement2.close();
    }

    /**
     * Expands each delivery line's box count into per-product quantities through the EGN table and
     * adds them into egnItems, keyed by product and note.
     */
    private void distributeEgnQuantities(RecordSet stbDetails,
            RecordSet egnItems) throws Exception {
        NamedStatement namedStatement = new NamedStatement(
                TxUnit.getConnection());

        namedStatement
                .prepare("SELECT A.PROD_ID, B.QTY * :BOX AS QTY "
                        + "FROM (PRODUCT A "
                        + "LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) "
                        + "WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID "
                        + "AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR "
                        + "ORDER BY A.PROD_ID");

        /*
         * Clear all the value fields of the EGN items dataset for the detailed
         * items.
         */
        for (int d = 0; d < egnItems.recordCount(); d++) {
            egnItems.getRecord(d).getField("QTY").setNumber(BigDecimal.ZERO);
        }

        for (int i = 0; i < stbDetails.recordCount(); i++) {
            namedStatement.setBigDecimal("PROD_CLS_ID", stbDetails
                    .getRecord(i).getField("PROD_CLS_ID").getNumber());
            namedStatement.setBigDecimal("COLOR_ID", stbDetails.getRecord(i)
                    .getField("COLOR_ID").getNumber());
            namedStatement.setString("EDITION", stbDetails.getRecord(i)
                    .getField("EDITION").getString());
            namedStatement.setString("EGN_STR", stbDetails.getRecord(i)
                    .getField("EGN_STR").getString());
            namedStatement.setBigDecimal("BOX", stbDetails.getRecord(i)
                    .getField("BOX").getNumber());

            ResultSet resultSet = namedStatement.executeQuery();

            while (resultSet.next()) {
                BigDecimal prodId = resultSet.getBigDecimal("PROD_ID");
                String stbNum = stbDetails.getRecord(i).getField("STB_NUM")
                        .getString();
                BigDecimal qty = resultSet.getBigDecimal("QTY");

                /*
                 * Aggregate the quantity of each different type of product.
                 */
                int k = egnItems.locate(0,
                        new String[] { "PROD_ID", "STB_NUM" }, new Object[] {
                                prodId, stbNum }, 0);

                if (k >= 0) {
                    egnItems.getRecord(k)
                            .getField("QTY")
                            .setNumber(
                                    (egnItems.getRecord(k).getField("QTY")
                                            .getNumber()).add(qty));
                }
            }

            resultSet.close();
        }

        namedStatement.close();
    }

    /**
     * Tells the source document's home that delivery has started; excluded types, "*" type or
     * number, and an empty number do nothing.
     */
    private void startDocDeliver(String SRC_DOC_TYPE, BigDecimal UNIT_ID,
                                                             String SRC_DOC_NUM, VariantHolder<String> vmessage) throws Exception {

        // Document types and numbers that need no delivery tracking are skipped
        if (SRC_DOC_TYPE.equals("SAN") ||
                SRC_DOC_TYPE.equals("STT") ||
                SRC_DOC_TYPE.equals("ASN") ||
                SRC_DOC_TYPE.equals("DAN") ||
                SRC_DOC_TYPE.equals("RLB") ||
                SRC_DOC_TYPE.equals("GRN") ||
                SRC_DOC_TYPE.equals("GDN") ||
                SRC_DOC_TYPE.equals("RTI") ||
                SRC_DOC_TYPE.equals("RTO") ||
                SRC_DOC_TYPE.equals("RPS") ||
                SRC_DOC_TYPE.equals("RGO")) {
            return;
        } else if (SRC_DOC_TYPE.trim().equals("*")) {
            return;
        } else if (SRC_DOC_NUM == null || SRC_DOC_NUM.length() == 0) {
            return;
        } else if (SRC_DOC_NUM.equals("*")) {
            return;
        }

        // OWNER_ID is switched to UNIT_ID only for the call to the source document's home, and the
        // finally block always puts the previous value back, even when the call throws.
        BigDecimal oldUnitId = (BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("OWNER_ID");
        try {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", UNIT_ID);

            // Create the corresponding home interface
            DocDeliverable sub = (DocDeliverable)
                    WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(SRC_DOC_TYPE)));
            Object qkey = null;

            // CDO documents are keyed by number alone; every other type uses the pair {UNIT_ID,
            // SRC_DOC_NUM}.
            if (SRC_DOC_TYPE.equals("CDO")) {
                qkey = SRC_DOC_NUM;
            } else {
                qkey = new Object[] {UNIT_ID, SRC_DOC_NUM};
            }

            if (sub.startDeliver(qkey, vmessage) == false) {
                throw new Exception(vmessage.value);
            }
        }
        finally {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                    oldUnitId);
        }
    }

    /**
     * Counterpart of startDocDeliver with the same skip rules.
     */
    private void stopDocDeliver(String SRC_DOC_TYPE, BigDecimal UNIT_ID,
                                                            String SRC_DOC_NUM, VariantHolder<String> vmessage) throws Exception {

        // Document types and numbers that need no delivery tracking are skipped
        if (SRC_DOC_TYPE.equals("SAN") ||
                SRC_DOC_TYPE.equals("STT") ||
                SRC_DOC_TYPE.equals("ASN") ||
                SRC_DOC_TYPE.equals("DAN") ||
                SRC_DOC_TYPE.equals("RLB") ||
                SRC_DOC_TYPE.equals("GRN") ||
                SRC_DOC_TYPE.equals("GDN") ||
                SRC_DOC_TYPE.equals("RTI") ||
                SRC_DOC_TYPE.equals("RTO") ||
                SRC_DOC_TYPE.equals("RPS") ||
                SRC_DOC_TYPE.equals("RGO")) {
            return;
        } else if (SRC_DOC_TYPE.trim().equals("*")) {
            return;
        } else if (SRC_DOC_NUM == null || SRC_DOC_NUM.length() == 0) {
            return;
        } else if (SRC_DOC_NUM.equals("*")) {
            return;
        }

        BigDecimal oldUnitId = (BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("OWNER_ID");
        try {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", UNIT_ID);

            // Create the corresponding home interface
            DocDeliverable sub = (DocDeliverable)
                    WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(SRC_DOC_TYPE)));
            Object qkey = null;

            if (SRC_DOC_TYPE.equals("CDO")) {
                qkey = SRC_DOC_NUM;
            } else {
                qkey = new Object[] {UNIT_ID, SRC_DOC_NUM};
            }

            if (sub.stopDeliver(qkey, vmessage) == false) {
                throw new Exception(vmessage.value);
            }
        }
        finally {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                    oldUnitId);
        }
    }

    /**
     * Passes the delivered data to the source document's home with the same skip rules; a false
     * result is turned into an exception carrying its message.
     */
    private void deliverDoc(String SRC_DOC_TYPE, BigDecimal UNIT_ID,
                                                    String SRC_DOC_NUM, Object data, VariantHolder<String> vmessage) throws
            Exception {

        // Document types and numbers that need no delivery tracking are skipped
        if (SRC_DOC_TYPE.equals("SAN") ||
                SRC_DOC_TYPE.equals("STT") ||
                SRC_DOC_TYPE.equals("ASN") ||
                SRC_DOC_TYPE.equals("DAN") ||
                SRC_DOC_TYPE.equals("RLB") ||
                SRC_DOC_TYPE.equals("GRN") ||
                SRC_DOC_TYPE.equals("GDN") ||
                SRC_DOC_TYPE.equals("RTI") ||
                SRC_DOC_TYPE.equals("RTO") ||
                SRC_DOC_TYPE.equals("RPS") ||
                SRC_DOC_TYPE.equals("RGO")) {
            return;
        } else if (SRC_DOC_TYPE.trim().equals("*")) {
            return;
        } else if (SRC_DOC_NUM == null || SRC_DOC_NUM.length() == 0) {
            return;
        } else if (SRC_DOC_NUM.equals("*")) {
            return;
        }

        BigDecimal oldUnitId = (BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("OWNER_ID");
        try {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", UNIT_ID);

            // Create the corresponding home interface
            DocDeliverable sub = (DocDeliverable)
                    WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(SRC_DOC_TYPE)));
            Object qkey = null;

            if (SRC_DOC_TYPE.equals("CDO")) {
                qkey = SRC_DOC_NUM;
            } else {
                qkey = new Object[] {UNIT_ID, SRC_DOC_NUM};
            }

            if (sub.deliver(qkey, data, vmessage) == false) {
                throw new Exception(vmessage.value);
            }
        }
        finally {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                    oldUnitId);
        }
    }

    private void reverseDocDeliver(String SRC_DOC_TYPE, BigDecimal UNIT_ID,
                                                    String SRC_DOC_NUM, Object data, VariantHolder<String> vmessage) throws
            Exception {

            // RGO returns quietly here, while the other excluded types, a "*" type, and an empty or "*"
            // number are rejected with an error, because a reverse delivery needs a real source
            // document.
            if (SRC_DOC_TYPE.equals("RGO")) {
                     return;
            }

        // Documents that cannot be reverse delivered are rejected
        if (SRC_DOC_TYPE.equals("SAN") ||
                SRC_DOC_TYPE.equals("STT") ||
                SRC_DOC_TYPE.equals("ASN") ||
                SRC_DOC_TYPE.equals("DAN") ||
                SRC_DOC_TYPE.equals("RLB") ||
                SRC_DOC_TYPE.equals("GRN") ||
                SRC_DOC_TYPE.equals("GDN") ||
                SRC_DOC_TYPE.equals("RTI") ||
                SRC_DOC_TYPE.equals("RTO") ||
                SRC_DOC_TYPE.equals("RPS") ||
                SRC_DOC_TYPE.trim().equals("*") ||
                SRC_DOC_NUM == null || SRC_DOC_NUM.length() == 0 ||
                SRC_DOC_NUM.equals("*")
                ) {
                    // A "*" type or an empty number is shown as "*" in the message instead of a caption or
                    // number.
                    throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().getSentence(
                                    "MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
                    SRC_DOC_TYPE.trim().equals("*") ? "*" : DataModel.getDefault().getCaption(
                                    SRC_DOC_TYPE),
                        (SRC_DOC_NUM == null || SRC_DOC_NUM.length() == 0) ? "*" : SRC_DOC_NUM));
        }

        BigDecimal oldUnitId = (BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("OWNER_ID");
        try {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", UNIT_ID);

            // Create the corresponding home interface
            DocDeliverable sub = (DocDeliverable)
                    WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(SRC_DOC_TYPE)));
            Object qkey = null;

            if (SRC_DOC_TYPE.equals("CDO")) {
                qkey = SRC_DOC_NUM;
            } else {
                qkey = new Object[] {UNIT_ID, SRC_DOC_NUM};
            }

            if (sub.reverseDeliver(qkey, data, vmessage) == false) {
                throw new Exception(vmessage.value);
            }
        }
        finally {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                    oldUnitId);
        }
    }

    private void postDocDeliver(String SRC_DOC_TYPE, BigDecimal UNIT_ID,
                                                            String SRC_DOC_NUM, Object data, VariantHolder<String> vmessage) throws
            Exception {

        // Document types and numbers that need no delivery tracking are skipped
        if (SRC_DOC_TYPE == null ||
                SRC_DOC_TYPE.equals("SAN") ||
                SRC_DOC_TYPE.equals("STT") ||
                SRC_DOC_TYPE.equals("ASN") ||
                SRC_DOC_TYPE.equals("DAN") ||
                SRC_DOC_TYPE.equals("RLB") ||
                SRC_DOC_TYPE.equals("GRN") ||
                SRC_DOC_TYPE.equals("GDN") ||
                SRC_DOC_TYPE.equals("RTI") ||
                SRC_DOC_TYPE.equals("RTO") ||
                SRC_DOC_TYPE.equals("RPS") ||
                SRC_DOC_TYPE.equals("RGO")) {
            return;
        } else if (SRC_DOC_TYPE.trim().equals("*")) {
            return;
        } else if (SRC_DOC_NUM == null || SRC_DOC_NUM.length() == 0) {
            return;
        } else if (SRC_DOC_NUM.equals("*")) {
            return;
        }

        BigDecimal oldUnitId = (BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("OWNER_ID");
        try {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", UNIT_ID);

            // Create the corresponding home interface
            DocDeliverableEx sub = (DocDeliverableEx)
                    WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(SRC_DOC_TYPE)));
            Object qkey = null;

            if (SRC_DOC_TYPE.equals("CDO")) {
                qkey = SRC_DOC_NUM;
            } else {
                qkey = new Object[] {UNIT_ID, SRC_DOC_NUM};
            }

            if (sub.postDeliver(qkey, data, vmessage) == false) {
                throw new Exception(vmessage.value);
            }
        }
        finally {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                    oldUnitId);
        }
    }

    private void postReverseDocDeliver(String SRC_DOC_TYPE, BigDecimal UNIT_ID,
                                                            String SRC_DOC_NUM, Object data, VariantHolder<String> vmessage) throws
            Exception {

        // Document types and numbers that need no delivery tracking are skipped
        if (SRC_DOC_TYPE == null ||
                SRC_DOC_TYPE.equals("SAN") ||
                SRC_DOC_TYPE.equals("STT") ||
                SRC_DOC_TYPE.equals("ASN") ||
                SRC_DOC_TYPE.equals("DAN") ||
                SRC_DOC_TYPE.equals("RLB") ||
                SRC_DOC_TYPE.equals("GRN") ||
                SRC_DOC_TYPE.equals("GDN") ||
                SRC_DOC_TYPE.equals("RTI") ||
                SRC_DOC_TYPE.equals("RTO") ||
                SRC_DOC_TYPE.equals("RPS") ||
                SRC_DOC_TYPE.equals("RGO")) {
            return;
        } else if (SRC_DOC_TYPE.trim().equals("*")) {
            return;
        } else if (SRC_DOC_NUM == null || SRC_DOC_NUM.length() == 0) {
            return;
        } else if (SRC_DOC_NUM.equals("*")) {
            return;
        }

        BigDecimal oldUnitId = (BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("OWNER_ID");
        try {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", UNIT_ID);

            // Create the corresponding home interface
            DocDeliverableEx sub = (DocDeliverableEx)
                    WaiterFactory.getWaiter(Class.forName(DocIntf.getHome(SRC_DOC_TYPE)));
            Object qkey = null;

            if (SRC_DOC_TYPE.equals("CDO")) {
                qkey = SRC_DOC_NUM;
            } else {
                qkey = new Object[] {UNIT_ID, SRC_DOC_NUM};
            }

            if (sub.postReverseDeliver(qkey, data, vmessage) == false) {
                throw new Exception(vmessage.value);
            }
        }
        finally {
            WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                    oldUnitId);
        }
    }

    /**
     * Rebuilds the STB detail lines, the header totals and, when the warehouse uses unique codes,
     * the unique-code list from the documents linked in STB_DOC.
     */
    private void refreshStbDetail(BigDecimal UNIT_ID, String STB_NUM
                                                                ) throws Exception {
        NamedStatement db = new NamedStatement(TxUnit.getConnection());

        //得到单据对应库房是否启用唯一码管理
        db.prepare(
                    "SELECT C.UID_ADOPTED FROM (STB A INNER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID)) " +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
        db.setBigDecimal("UNIT_ID", UNIT_ID);
        db.setString("STB_NUM", STB_NUM);
        ResultSet rs = db.executeQuery();
        // The result of next() is not checked, so this relies on the STB row and its warehouse
        // existing.
        rs.next();
        boolean stockControlByUnitId = BoolStr.getBoolean(rs.getString("UID_ADOPTED"));
        rs.close();

        // Reset the old detail lines first;
        db.prepare(
                "UPDATE STB_DTL SET QTY = 0, VAL = 0, TAX = 0, MKV = NULL, COST = NULL " +
                "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
        db.setBigDecimal("UNIT_ID", UNIT_ID);
        db.setString("STB_NUM", STB_NUM);
        db.executeUpdate();

        // Delete the old uid list;
        db.prepare(
                "DELETE FROM STB_UID " +
                "WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
        db.setBigDecimal("UNIT_ID", UNIT_ID);
        db.setString("STB_NUM", STB_NUM);
        db.executeUpdate();

        //得到来源单据明细汇总
        RecordSet srcDocDtlGroupBy = new RecordSet();
        // Sums the detail lines of all source documents linked to this STB, grouped by product; lines
        // with zero QTY are left out.
        db.prepare("SELECT B.PROD_ID, "+
                                 "SUM(B.EXPD_QTY) AS EXPD_QTY, SUM(B.QTY) AS QTY, SUM(B.VAL) AS VAL, SUM(B.TAX) AS TAX "+
                                 "FROM (STB_DOC A "+
                                "INNER JOIN STB_DOC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM AND A.SRC_DOC_TYPE = B.SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = B.SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = B.SRC_DOC_NUM)) "+
                                "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND B.QTY <> 0 GROUP BY B.PROD_ID");
        db.setBigDecimal("UNIT_ID", UNIT_ID);
        db.setString("STB_NUM", STB_NUM);
        RecordSetHelper.loadFromResultSet(db.executeQuery(), srcDocDtlGroupBy);

        // With no source detail lines, STB_DTL stays zeroed and neither the header totals nor STB_UID
        // are rebuilt.
        if (srcDocDtlGroupBy.recordCount() > 0) {
            //更新STB明细表，未更新到的行则插入
            NamedStatement updatedb = new NamedStatement(TxUnit.getConnection());
            updatedb.prepare("UPDATE STB_DTL SET UNIT_PRICE = :UNIT_PRICE, DISC_RATE = :DISC_RATE, FNL_PRICE = :FNL_PRICE, TAX_RATE = :TAX_RATE, EXPD_QTY = :EXPD_QTY, QTY = :QTY, VAL = :VAL, TAX = :TAX "
                                         +"WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND PROD_ID = :PROD_ID");
             // db is re-prepared with the INSERT here while updatedb holds the UPDATE, so both
             // statements stay ready for the whole loop.
             db.prepare("INSERT INTO STB_DTL (UNIT_ID, STB_NUM, PROD_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE,TAX_RATE, EXPD_QTY, QTY, VAL, TAX) "
                                         +"VALUES (:UNIT_ID, :STB_NUM, :PROD_ID, :UNIT_PRICE, :DISC_RATE, :FNL_PRICE, :TAX_RATE, :EXPD_QTY, :QTY, :VAL, :TAX)");
         //单价
         BigDecimal unitPrice;
         //税率
         BigDecimal taxRate;
         //金额
         BigDecimal val;
         //数量
         BigDecimal qty;

         int i=0;
         Record rcd = null;
         for (i = 0; i < srcDocDtlGroupBy.recordCount(); i++) {
             rcd = srcDocDtlGroupBy.getRecord(i);
                //计算单价
             val = rcd.getField("VAL").getNumber();
             qty = rcd.getField("QTY").getNumber();
             // Average unit price is total VAL over total QTY, rounded half-up to 2 places, e.g. VAL
             // 105.00 / QTY 4 = 26.25; a zero QTY gives price 0 instead of dividing by zero.
             unitPrice=(qty.compareTo(BigDecimal.ZERO)==0?BigDecimal.ZERO:val.divide(qty, 2, BigDecimal.ROUND_HALF_UP));
             //计算税率
             taxRate=(val.subtract(rcd.getField("TAX").getNumber()).compareTo(BigDecimal.ZERO)==0?BigDecimal.ZERO
                             :(rcd.getField("TAX").getNumber().divide(val.subtract(rcd.getField("TAX").getNumber()),
                                 2, BigDecimal.ROUND_HALF_UP)));
                 // Save detail to STB_DTL
             updatedb.setBigDecimal("UNIT_ID", UNIT_ID);
             updatedb.setString("STB_NUM", STB_NUM);
             updatedb.setBigDecimal("PROD_ID", rcd.getField("PROD_ID").getNumber());
             updatedb.setBigDecimal("UNIT_PRICE", unitPrice);
             // No discount is applied, so the final price always equals the unit price.
             updatedb.setBigDecimal("DISC_RATE", BigDecimal.ONE);
             updatedb.setBigDecimal("FNL_PRICE", unitPrice);
             updatedb.setBigDecimal("TAX_RATE", taxRate);
             updatedb.setBigDecimal("EXPD_QTY", qty);
             updatedb.setBigDecimal("QTY", qty);
             updatedb.setBigDecimal("VAL", val);
             updatedb.setBigDecimal("TAX", rcd.getField("TAX").getNumber());
             // Update first and insert only when no row matched, so lines zeroed by the earlier reset
             // are reused and products new to the source documents get a fresh row.
             int nrows= updatedb.executeUpdate();
                if(nrows == 0){
                        db.setBigDecimal("UNIT_ID", UNIT_ID);
                        db.setString("STB_NUM", STB_NUM);
                        db.setBigDecimal("PROD_ID", rcd.getField("PROD_ID").getNumber());
                        db.setBigDecimal("UNIT_PRICE", unitPrice);
                        db.setBigDecimal("DISC_RATE", BigDecimal.ONE);
                        db.setBigDecimal("FNL_PRICE", unitPrice);
                        db.setBigDecimal("TAX_RATE", taxRate);
                        db.setBigDecimal("EXPD_QTY", qty);
                        db.setBigDecimal("QTY", qty);
                        db.setBigDecimal("VAL", val);
                        db.setBigDecimal("TAX", rcd.getField("TAX").getNumber());
                    db.executeUpdate();
                }

         }
            updatedb.close();

            // 汇总明细到STB表头
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "STB_DTL";
            HashMap map = new HashMap();
            map.put("UNIT_ID", UNIT_ID);
            map.put("STB_NUM", STB_NUM);
            helper.foreignKeyValues = map;

            // The header totals are recomputed from STB_DTL after the loop, so they include the zeroed
            // lines as well as the refreshed ones.
            helper.aggregate(new ResolveHelper.Aggregate[] {
                            new ResolveHelper.Aggregate(0, "EXPD_QTY",
                                                                                    "TTL_EXPD_QTY"),
                            new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"),
                            new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL"),
                            new ResolveHelper.Aggregate(0, "TAX", "TTL_TAX"),
                            new ResolveHelper.Aggregate(0, "MKV", "TTL_MKV"),
                            new ResolveHelper.Aggregate(0, "COST",
                                                                                    "TTL_COST")
                            }, "STB");
         }

        // The unique-code list is rebuilt only when the warehouse has UID_ADOPTED set; otherwise
        // STB_UID stays empty after the delete above.
        if (srcDocDtlGroupBy.recordCount() > 0 && stockControlByUnitId==true) {
                //按来源单据唯一码汇总写入STB_UID
                db.prepare("INSERT INTO STB_UID (UNIT_ID, STB_NUM, PROD_UID, PROD_ID, QTY) "+
                                             "SELECT A.UNIT_ID, A.STB_NUM, B.PROD_UID, B.PROD_ID, "+
                                             "SUM(B.QTY) AS QTY "+
                                             "FROM (STB_DOC A "+
                                             "INNER JOIN STB_DOC_UID B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM AND A.SRC_DOC_TYPE = B.SRC_DOC_TYPE AND A.SRC_DOC_UNIT_ID = B.SRC_DOC_UNIT_ID AND A.SRC_DOC_NUM = B.SRC_DOC_NUM)) "+
                                             "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM "+
                                             "GROUP BY A.UNIT_ID, A.STB_NUM, B.PROD_UID, B.PROD_ID");
                 db.setBigDecimal("UNIT_ID", UNIT_ID);
                 db.setString("STB_NUM", STB_NUM);
                 db.executeUpdate();
        }
        db.close();
    }

    /**
     * Free attribute type/value pairs stored per document. The table is shared across document
     * kinds, so the caller's filter must pin the document.
     */
    private static final String deliveryNoteAttrSql =
        "SELECT ATTR_TYPE, ATTR_VAL FROM DOC_ATTR";

    // Loads the delivery notes owned by the current session's owner, filtered by the user's view privileges.
    private boolean loadDeliveryNotes(String ownerField, Object params, VariantHolder<Object> resultSet, VariantHolder<String> errorHint) {
        try {
            // Maps each result field name to the qualified column it comes from in the SELECT below. A
            // key added here needs its alias and join in that SELECT too, or filters and sorts on it
            // will not resolve.
            HashMap fieldMap = new HashMap<>();
            fieldMap.put("UNIT_ID", "A1.UNIT_ID");
            fieldMap.put("UNIT_CODE", "A11.UNIT_CODE");
            fieldMap.put("UNIT_NAME", "A11.UNIT_NAME");
            fieldMap.put("STB_NUM", "A1.STB_NUM");
            fieldMap.put("DOC_DATE", "A1.DOC_DATE");
            fieldMap.put("FSCL_DATE", "A1.FSCL_DATE");
            fieldMap.put("WAREH_ID", "A1.WAREH_ID");
            fieldMap.put("WAREH_NUM", "A12.UNIT_NUM");
            fieldMap.put("WAREH_NAME", "A13.UNIT_NAME");
            fieldMap.put("FSCL_UNIT_ID", "A1.FSCL_UNIT_ID");
            fieldMap.put("FSCL_UNIT_CODE", "A14.UNIT_CODE");
            fieldMap.put("FSCL_UNIT_NAME", "A14.UNIT_NAME");
            fieldMap.put("COST_GRP_ID", "A1.COST_GRP_ID");
            fieldMap.put("TRAN_UNIT_ID", "A1.TRAN_UNIT_ID");
            fieldMap.put("TRAN_UNIT_NUM", "A33.UNIT_NUM");
            fieldMap.put("TRAN_UNIT_NAME", "A34.UNIT_NAME");
            fieldMap.put("DR_TYPE", "A1.DR_TYPE");
            fieldMap.put("LGC_WAREH_ID", "A1.LGC_WAREH_ID");
            fieldMap.put("LGC_WAREH_NUM", "A35.UNIT_NUM");
            fieldMap.put("LGC_WAREH_NAME", "A36.UNIT_NAME");
            fieldMap.put("SRC_DOC_TYPE", "A1.SRC_DOC_TYPE");
            fieldMap.put("SRC_DOC_UNIT_ID", "A1.SRC_DOC_UNIT_ID");
            fieldMap.put("SRC_DOC_UNIT_CODE", "A15.UNIT_CODE");
            fieldMap.put("SRC_DOC_UNIT_NAME", "A15.UNIT_NAME");
            fieldMap.put("SRC_DOC_NUM", "A1.SRC_DOC_NUM");
            fieldMap.put("CNTR_NUM", "A1.CNTR_NUM");
            fieldMap.put("LDG_STB_NUM", "A1.LDG_STB_NUM");
            fieldMap.put("INST_STL", "A1.INST_STL");
            fieldMap.put("BRDG_MODE", "A1.BRDG_MODE");
            fieldMap.put("LOC_ADOPTED", "A1.LOC_ADOPTED");
            fieldMap.put("LOC_ID", "A1.LOC_ID");
            fieldMap.put("LOC_NUM", "A16.LOC_NUM");
            fieldMap.put("CLN_AREA_ID", "A1.CLN_AREA_ID");
            fieldMap.put("CLN_AREA_NUM", "CA.CLN_AREA_NUM");
            fieldMap.put("CLN_AREA_NAME", "CA.CLN_AREA_NAME");
            fieldMap.put("BXI_ENABLED", "A1.BXI_ENABLED");
            fieldMap.put("BOX_REQD", "A1.BOX_REQD");
            fieldMap.put("BOX_SCHD", "A1.BOX_SCHD");
            fieldMap.put("BST_ADOPTED", "A10.BST_ADOPTED");
            fieldMap.put("AST_ADOPTED", "A10.AST_ADOPTED");
            fieldMap.put("PICK_UID_REQD", "A10.PICK_UID_REQD");
            fieldMap.put("RCK_UID_REQD", "A10.RCK_UID_REQD");
            fieldMap.put("BOX_UID_REQD", "A10.BOX_UID_REQD");
            fieldMap.put("TTL_EXPD_QTY", "A1.TTL_EXPD_QTY");
            fieldMap.put("TTL_QTY", "A1.TTL_QTY");
            fieldMap.put("TTL_EXPD_BOX", "A1.TTL_EXPD_BOX");
            fieldMap.put("TTL_BOX", "A1.TTL_BOX");
            fieldMap.put("TTL_PACK", "A1.TTL_PACK");
            fieldMap.put("TTL_VAL", "A1.TTL_VAL");
            fieldMap.put("TTL_RWD", "A1.TTL_RWD");
            fieldMap.put("TTL_TAX", "A1.TTL_TAX");
            fieldMap.put("TTL_MKV", "A1.TTL_MKV");
            fieldMap.put("TTL_COST", "A1.TTL_COST");
            fieldMap.put("TTL_WGT", "A1.TTL_WGT");
            fieldMap.put("FSCL_DATE_APTD", "A1.FSCL_DATE_APTD");
            fieldMap.put("COST_CHG", "A1.COST_CHG");
            fieldMap.put("POST_CTRL", "A1.POST_CTRL");
            fieldMap.put("OPR_ID", "A1.OPR_ID");
            fieldMap.put("OPR_NUM", "A17.PRSNL_NUM");
            fieldMap.put("OPR_NAME", "A18.FULL_NAME");
            fieldMap.put("OP_TIME", "A1.OP_TIME");
            fieldMap.put("EFFECTIVE", "A1.EFFECTIVE");
            fieldMap.put("SUSPENDED", "A1.SUSPENDED");
            fieldMap.put("CANCELLED", "A1.CANCELLED");
            fieldMap.put("REMARKS", "A1.REMARKS");
            fieldMap.put("GDN_NUM", "A2.GDN_NUM");
            fieldMap.put("DELIV_MODE", "A2.DELIV_MODE");
            fieldMap.put("FSCL_DELIV_MODE", "A2.FSCL_DELIV_MODE");
            fieldMap.put("RCV_UNIT_ID", "A2.RCV_UNIT_ID");
            fieldMap.put("RCV_UNIT_CODE", "A21.UNIT_CODE");
            fieldMap.put("RCV_UNIT_NAME", "A21.UNIT_NAME");
            fieldMap.put("RCV_WAREH_ID", "A2.RCV_WAREH_ID");
            fieldMap.put("RCV_WAREH_CODE", "A23.UNIT_CODE");
            fieldMap.put("RCV_WAREH_NUM", "B23.UNIT_NUM");
            fieldMap.put("RCV_WAREH_NAME", "A23.UNIT_NAME");
            fieldMap.put("RCV_FSCL_UNIT_ID", "A2.RCV_FSCL_UNIT_ID");
            fieldMap.put("RCV_FSCL_UNIT_CODE", "A24.UNIT_CODE");
            fieldMap.put("RCV_FSCL_UNIT_NAME", "A24.UNIT_NAME");
            fieldMap.put("DELIV_MTHD", "A2.DELIV_MTHD");
            fieldMap.put("DELIV_PSTD", "A2.DELIV_PSTD");
            fieldMap.put("DELIV_PVN", "A2.DELIV_PVN");
            fieldMap.put("DELIV_CTY", "A2.DELIV_CTY");
            fieldMap.put("DELIV_DIST", "A2.DELIV_DIST");
            fieldMap.put("DELIV_ADDR", "A2.DELIV_ADDR");
            fieldMap.put("RCVR_NAME", "A2.RCVR_NAME");
            fieldMap.put("RCVR_TEL_NUM", "A2.RCVR_TEL_NUM");
            fieldMap.put("PICK_REQD", "A2.PICK_REQD");
            fieldMap.put("RCK_REQD", "A2.RCK_REQD");
            fieldMap.put("VEH_REQD", "A2.VEH_REQD");
            fieldMap.put("VWC_NUM", "A2.VWC_NUM");
            fieldMap.put("CNSN_REQD", "A2.CNSN_REQD");
            fieldMap.put("CSB_NUM", "A2.CSB_NUM");
            fieldMap.put("FTCHR_ID", "A2.FTCHR_ID");
            fieldMap.put("FTCHR_NUM", "A25.PRSNL_NUM");
            fieldMap.put("FTCHR_NAME", "A26.FULL_NAME");
            fieldMap.put("FTCH_ST_TIME", "A2.FTCH_ST_TIME");
            fieldMap.put("FTCH_FIN_TIME", "A2.FTCH_FIN_TIME");
            fieldMap.put("DLVR_ID", "A2.DLVR_ID");
            fieldMap.put("DLVR_NUM", "A27.PRSNL_NUM");
            fieldMap.put("DLVR_NAME", "A28.FULL_NAME");
            fieldMap.put("DELIV_TIME", "A2.DELIV_TIME");
            fieldMap.put("CNGNR_ID", "A2.CNGNR_ID");
            fieldMap.put("CNGNR_NUM", "A29.PRSNL_NUM");
            fieldMap.put("CNGNR_NAME", "A210.FULL_NAME");
            fieldMap.put("CNSN_TIME", "A2.CNSN_TIME");
            fieldMap.put("END_UNIT_ID", "A2.END_UNIT_ID");
            fieldMap.put("END_UNIT_CODE", "A30.UNIT_CODE");
            fieldMap.put("END_UNIT_NAME", "A30.UNIT_NAME");
            fieldMap.put("END_WAREH_ID", "A2.END_WAREH_ID");
            fieldMap.put("END_WAREH_NUM", "A31.UNIT_NUM");
            fieldMap.put("END_WAREH_NAME", "A32.UNIT_NAME");
            fieldMap.put("PROGRESS", "A2.PROGRESS");
            fieldMap.put("UID_ADOPTED", "A10.UID_ADOPTED");
            SysParameterHome sysParamHome = WaiterFactory.getWaiter(SysParameterHome.class);
            String privilegeField = sysParamHome.getValue("STOCK_BILL_DATA_PRIVILEGE_FIELD");
            // An empty parameter means warehouse-based data privilege, so the unit list below is matched
            // against A1.WAREH_ID.
            if (privilegeField.length() == 0) {
                privilegeField = "WAREHOUSE";
            }

            boolean privilegeByMode = BoolStr.getBoolean(sysParamHome.getValue("GOODS_DELIVERY_NOTE_PRIVILEGE_BY_MODE"));
            // The caller supplies the RecordSet in resultSet.value, and the rows are loaded into it
            // rather than into a new set.
            RecordSet rs = (RecordSet) resultSet.value;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // The where clause always starts with the owner condition. Every later "length() > 0" check
            // is therefore true, and each added condition is joined with AND.
            StringBuffer where = new StringBuffer("A1." + ownerField + " = :UNIT_ID");
            VariantHolder granted = new VariantHolder();
            VariantHolder privIds = new VariantHolder();
            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            // A true result means the check ran. granted then says whether the view is unrestricted;
            // when it is not, privIds holds the unit ids the user may see. A false result is handled
            // below as no general view privilege.
            if (sysUserPaHome.examine(null, "GOODS_DELIVERY_NOTE_VIEW", granted, privIds, errorHint)) {
                if (!((Boolean) granted.value).booleanValue()) {
                    BigDecimal[] unitIds = (BigDecimal[]) privIds.value;
                    if (where.length() > 0) {
                        where.append(" AND ");
                    }

                    StringBuffer unitIdList = new StringBuffer();

                    int i;
                    // Joins the ids with commas, so ids 101 and 205 give "101,205", which goes into the IN
                    // lists below.
                    for (i = 0; i < unitIds.length; ++i) {
                        if (i > 0) {
                            unitIdList.append(",");
                        }

                        unitIdList.append(unitIds[i]);
                    }

                    where.append("(");
                    // "CPD_UNIT" matches the receiving unit, "WAREHOUSE" the sending warehouse, and
                    // "CPD_UNIT AND WAREHOUSE" needs both. Any other value lets either one match.
                    if (privilegeField.equals("CPD_UNIT")) {
                        where.append("A2.RCV_UNIT_ID IN (");
                        where.append(unitIdList + ")");
                    } else if (privilegeField.equals("WAREHOUSE")) {
                        where.append("A1.WAREH_ID IN (");
                        where.append(unitIdList + ")");
                    } else if (privilegeField.equals("CPD_UNIT AND WAREHOUSE")) {
                        where.append("A2.RCV_UNIT_ID IN (");
                        where.append(unitIdList + ") ");
                        where.append("AND A1.WAREH_ID IN (");
                        where.append(unitIdList + ")");
                    } else {
                        where.append("A2.RCV_UNIT_ID IN (");
                        where.append(unitIdList + ") ");
                        where.append("OR A1.WAREH_ID IN (");
                        where.append(unitIdList + ")");
                    }

                    where.append(")");
                }
            } else {
                // Without the general view privilege, fall back to per-delivery-mode privileges.
                boolean partialAuth = false;
                // Keeps the denial message from the failed examine, because listSummary and the per-mode
                // examine calls below overwrite errorHint. Line 280 reports this original message.
                String message = errorHint.value;
                if (privilegeByMode) {
                    ConditionTree bound = new ConditionTree();
                    bound.setRoot(new ConditionJointNode("AND"));
                    // Selects privilege rows by PRIV_ID against the "GOODS_DELIVERY_NOTE_VIEW@" prefix, one
                    // row per delivery-mode variant of the view privilege.
                    ConditionLeafNode leaf = new ConditionLeafNode("PRIV_ID", RecordFieldFormat.STRING, "LL");
                    leaf.setString("GOODS_DELIVERY_NOTE_VIEW@");
                    bound.addChildLast(bound.getRoot(), leaf);
                    HashMap boundParams = new HashMap<>();
                    boundParams.put("bound", bound);
                    VariantHolder privs = new VariantHolder();
                    privs.value = new TransientRecordSet();
                    // A failure to list privileges aborts the load with that call's own message, not the
                    // saved denial.
                    if (!sysUserPaHome.listSummary(null, boundParams, privs, errorHint)) {
                        throw new Exception(errorHint.value);
                    }

                    RecordSet rsPrivileges = (RecordSet) privs.value;
                    int modeCount = 0;
                    // With no per-mode privilege rows, nothing is appended, partialAuth stays false and the
                    // load is refused.
                    if (rsPrivileges.recordCount() > 0) {
                        if (where.length() > 0) {
                            where.append(" AND ");
                        }

                        where.append("(");

                        for (int i = 0; i < rsPrivileges.recordCount(); ++i) {
                            String privilegeId = rsPrivileges.getRecord(i).getField("PRIV_ID").getString();
                            // "GOODS_DELIVERY_NOTE_VIEW@X" splits into the base name and the mode "X". An id
                            // with nothing after "@" gives a one-element array and is skipped.
                            String[] privilegeIdArray = privilegeId.split("@");
                            if (privilegeIdArray.length > 1) {
                                // The post-increment puts " OR " before every mode clause except the first, so the
                                // clause reads (mode1 ...) OR (mode2 ...).
                                if (modeCount++ > 0) {
                                    where.append(" OR ");
                                }

                                where.append("(A2.DELIV_MODE = '" + privilegeIdArray[1] + "'");
                                // granted and privIds are reused for each mode. If this examine fails or grants
                                // the mode without restriction, the clause limits only DELIV_MODE, with no unit
                                // list.
                                if (sysUserPaHome.examine(null, privilegeId, granted, privIds, errorHint) && !((Boolean) granted.value).booleanValue()) {
                                    BigDecimal[] modeUnitIds = (BigDecimal[]) privIds.value;
                                    if (where.length() > 0) {
                                        where.append(" AND ");
                                    }

                                    // Built per mode, so each delivery mode can allow a different set of units.
                                    StringBuffer modeUnitIdList = new StringBuffer();

                                    for (int k = 0; k < modeUnitIds.length; ++k) {
                                        if (k > 0) {
                                            modeUnitIdList.append(",");
                                        }

                                        modeUnitIdList.append(modeUnitIds[k]);
                                    }

                                    where.append("(");
                                    // Uses the same privilegeField rules as the general privilege, applied to this
                                    // mode's units only.
                                    if (privilegeField.equals("CPD_UNIT")) {
                                        where.append("A2.RCV_UNIT_ID IN (");
                                        where.append(modeUnitIdList + ")");
                                    } else if (privilegeField.equals("WAREHOUSE")) {
                                        where.append("A1.WAREH_ID IN (");
                                        where.append(modeUnitIdList + ")");
                                    } else if (privilegeField.equals("CPD_UNIT AND WAREHOUSE")) {
                                        where.append("A2.RCV_UNIT_ID IN (");
                                        where.append(modeUnitIdList + ") ");
                                        where.append("AND A1.WAREH_ID IN (");
                                        where.append(modeUnitIdList + ")");
                                    } else {
                                        where.append("A2.RCV_UNIT_ID IN (");
                                        where.append(modeUnitIdList + ") ");
                                        where.append("OR A1.WAREH_ID IN (");
                                        where.append(modeUnitIdList + ")");
                                    }

                                    where.append(")");
                                }

                                where.append(")");
                            }
                        }

                        where.append(")");
                        // Access counts as partial only if at least one mode clause was written. Otherwise the
                        // clause built here is never run, because line 280 throws first.
                        partialAuth = modeCount > 0;
                    }
                }

                if (!partialAuth) {
                    throw new Exception(message);
                }
            }

            VariantHolder startingDate = new VariantHolder();
            // A failure to read the starting date aborts the load. A null date means no lower bound.
            if (!sysUserPaHome.getStartingDate(null, startingDate, errorHint)) {
                throw new Exception(errorHint.value);
            }

            if (startingDate.value != null) {
                if (where.length() > 0) {
                    where.append(" AND ");
                }

                // The date column follows the owner column: notes owned by UNIT_ID are bounded by document
                // date, and notes owned by FSCL_UNIT_ID by fiscal date. The date is sent as an eight-digit
                // yyyyMMdd string for $STRTODATE$.
                if (ownerField.equals("UNIT_ID")) {
                    where.append("(A1.DOC_DATE >= $STRTODATE$('" + new SimpleDateFormat("yyyyMMdd").format((Date) startingDate.value) + "'))");
                } else if (ownerField.equals("FSCL_UNIT_ID")) {
                    where.append("(A1.FSCL_DATE >= $STRTODATE$('" + new SimpleDateFormat("yyyyMMdd").format((Date) startingDate.value) + "'))");
                }
            }

            // Combines the base query, the built where clause and the caller's params through fieldMap,
            // ordered by unit code and then bill number. The GDN row joins its STB row on both unit id
            // and number, so each note appears once with its stock-bill header.
            ProvideHelper.composeSql(stmt, "SELECT A1.UNIT_ID, A11.UNIT_CODE, A11.UNIT_NAME, A1.STB_NUM, A1.DOC_DATE, A1.FSCL_DATE, A1.WAREH_ID, A12.UNIT_NUM AS WAREH_NUM, A13.UNIT_NAME AS WAREH_NAME, A1.FSCL_UNIT_ID, A14.UNIT_CODE AS FSCL_UNIT_CODE, A14.UNIT_NAME AS FSCL_UNIT_NAME, A1.COST_GRP_ID, A1.TRAN_UNIT_ID, A33.UNIT_NUM AS TRAN_UNIT_NUM, A34.UNIT_NAME AS TRAN_UNIT_NAME, A1.LGC_WAREH_ID, A35.UNIT_NUM AS LGC_WAREH_NUM, A36.UNIT_NAME AS LGC_WAREH_NAME, A1.DR_TYPE, A1.SRC_DOC_TYPE, A1.SRC_DOC_UNIT_ID, A15.UNIT_CODE AS SRC_DOC_UNIT_CODE, A15.UNIT_NAME AS SRC_DOC_UNIT_NAME, A1.SRC_DOC_NUM, A1.CNTR_NUM, A1.LDG_STB_NUM, A1.INST_STL, A1.BRDG_MODE, A1.LOC_ADOPTED, A1.LOC_ID, A16.LOC_NUM, A1.CLN_AREA_ID, CA.CLN_AREA_NUM, CA.CLN_AREA_NAME, CA.OPT_ALLOC, A1.BXI_ENABLED, A1.BOX_REQD, A1.BOX_SCHD, A10.BST_ADOPTED, A10.AST_ADOPTED, A10.UID_ADOPTED, A10.PICK_UID_REQD, A10.RCK_UID_REQD, A10.BOX_UID_REQD, A1.TTL_EXPD_QTY, A1.TTL_QTY, A1.TTL_EXPD_BOX, A1.TTL_BOX, A1.TTL_PACK, A1.TTL_VAL, A1.TTL_RWD, A1.TTL_TAX, A1.TTL_MKV, A1.TTL_COST, A1.TTL_WGT, A1.FSCL_DATE_APTD, A1.COST_CHG, A1.POST_CTRL, A1.OPR_ID, A17.PRSNL_NUM AS OPR_NUM, A18.FULL_NAME AS OPR_NAME, A1.OP_TIME, A1.EFFECTIVE, A1.SUSPENDED, A1.CANCELLED, A1.REMARKS, A2.GDN_NUM, A2.DELIV_MODE, A2.FSCL_DELIV_MODE, A2.DELIV_RSN, A2.RCV_UNIT_ID, A21.UNIT_CODE AS RCV_UNIT_CODE, A21.UNIT_NAME AS RCV_UNIT_NAME, A2.RCV_WAREH_ID, A23.UNIT_CODE AS RCV_WAREH_CODE, B23.UNIT_NUM AS RCV_WAREH_NUM, A23.UNIT_NAME AS RCV_WAREH_NAME, A2.RCV_FSCL_UNIT_ID, A24.UNIT_CODE AS RCV_FSCL_UNIT_CODE, A24.UNIT_NAME AS RCV_FSCL_UNIT_NAME, A2.DELIV_MTHD, A2.DELIV_PSTD, A2.DELIV_PVN, A2.DELIV_CTY, A2.DELIV_DIST, A2.DELIV_ADDR, A2.RCVR_NAME, A2.RCVR_TEL_NUM, A2.PICK_REQD, A2.RCK_REQD, A2.VEH_REQD, A2.VWC_NUM, A2.CNSN_REQD, A2.CSB_NUM, A2.FTCHR_ID, A25.PRSNL_NUM AS FTCHR_NUM, A26.FULL_NAME AS FTCHR_NAME, A2.FTCH_ST_TIME, A2.FTCH_FIN_TIME, A2.DLVR_ID, A27.PRSNL_NUM AS DLVR_NUM, A28.FULL_NAME AS DLVR_NAME, A2.DELIV_TIME, A2.CNGNR_ID, A29.PRSNL_NUM AS CNGNR_NUM, A210.FULL_NAME AS CNGNR_NAME, A2.CNSN_TIME, A2.END_UNIT_ID, A30.UNIT_CODE AS END_UNIT_CODE, A30.UNIT_NAME AS END_UNIT_NAME,A2.END_WAREH_ID, A31.UNIT_NUM AS END_WAREH_NUM, A32.UNIT_NAME AS END_WAREH_NAME,A1.REVERSED, A1.IS_REV, A1.ORG_STB_NUM, A2.PROGRESS FROM (((((((((((((((((((((((((((((STB A1 INNER JOIN GDN A2 ON (A1.UNIT_ID = A2.UNIT_ID AND A1.STB_NUM = A2.GDN_NUM)) LEFT OUTER JOIN WAREH A10 ON (A1.WAREH_ID = A10.WAREH_ID)) INNER JOIN SYS_UNIT A11 ON (A1.UNIT_ID = A11.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER A12 ON (A10.WAREH_ID = A12.UNIT_ID AND A10.OWNER_ID = A12.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT A13 ON (A1.WAREH_ID = A13.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A14 ON (A1.FSCL_UNIT_ID = A14.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A15 ON (A1.SRC_DOC_UNIT_ID = A15.UNIT_ID)) LEFT OUTER JOIN WAREH_LOC A16 ON (A1.WAREH_ID = A16.WAREH_ID AND A1.LOC_ID = A16.LOC_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A17 ON (A1.OPR_ID = A17.PRSNL_ID AND A1.UNIT_ID = A17.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A18 ON (A1.OPR_ID = A18.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT A21 ON (A2.RCV_UNIT_ID = A21.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A23 ON (A2.RCV_WAREH_ID = A23.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER B23 ON (A2.RCV_WAREH_ID = B23.UNIT_ID AND A2.RCV_UNIT_ID = B23.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT A24 ON (A2.RCV_FSCL_UNIT_ID = A24.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A25 ON (A2.FTCHR_ID = A25.PRSNL_ID AND A2.UNIT_ID = A25.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A26 ON (A2.FTCHR_ID = A26.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A27 ON (A2.DLVR_ID = A27.PRSNL_ID AND A2.UNIT_ID = A27.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A28 ON (A2.DLVR_ID = A28.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A29 ON (A2.CNGNR_ID = A29.PRSNL_ID AND A2.UNIT_ID = A29.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A210 ON (A2.CNGNR_ID = A210.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT A30 ON (A2.END_UNIT_ID = A30.UNIT_ID)) LEFT OUTER JOIN WAREH B ON (A2.END_WAREH_ID = B.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER A31 ON (B.OWNER_ID = A31.OWNER_ID AND B.WAREH_ID = A31.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A32 ON (A2.END_WAREH_ID = A32.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER A33 ON (A1.UNIT_ID = A33.OWNER_ID AND A1.TRAN_UNIT_ID = A33.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A34 ON (A1.TRAN_UNIT_ID = A34.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER A35 ON (A1.UNIT_ID = A35.OWNER_ID AND A1.LGC_WAREH_ID = A35.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A36 ON (A1.LGC_WAREH_ID = A36.UNIT_ID)) LEFT OUTER JOIN CLN_AREA CA ON (A1.CLN_AREA_ID = CA.CLN_AREA_ID))", where.toString(), "", "", "A11.UNIT_CODE, A1.STB_NUM", params, fieldMap);
            // Binds :UNIT_ID from the first where condition to the session's OWNER_ID, so only notes of
            // the current owner are returned.
            stmt.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
            stmt.close();
            return true;
        } catch (Exception e) {
            // Any exception, including the privilege refusals thrown above, is formatted into errorHint
            // for the caller.
            ExceptionFormat.format(e, errorHint);
            return false;
        }
    }

    /**
     * Returns null when the account book check reports it closed; otherwise returns the CA_ID of the
     * first current account between the two units for the PS_CA_TYPE parameter.
     */
    private BigDecimal getCurrentAccountId(BigDecimal unitId,
                                                                             BigDecimal partyUnitId) throws Exception {
        VariantHolder vmessage = new VariantHolder();
        AccountBookHome accountBook = WaiterFactory.getWaiter(AccountBookHome.class);
        VariantHolder vclosed = new VariantHolder();
        // A failed precheck aborts with its message before the closed flag is read.
        if (!accountBook.precheck(unitId, null, vclosed, vmessage)) {
            throw new Exception((String) vmessage.value);
        }
        if (((Boolean) vclosed.value).booleanValue()) {
            return null;
        } else {
            String caType = WaiterFactory.getWaiter(SysParameterHome.
                    class).getValue("PS_CA_TYPE");
            // Get CA_ID from CA
            CurrentAccountHome currentAccount = WaiterFactory.
                    getWaiter(CurrentAccountHome.class);
            VariantHolder vaccount = new VariantHolder();
            RecordSet recordset = new RecordSet();
            vaccount.value = recordset;
            if (!currentAccount.getByUnit(unitId, partyUnitId, caType, vaccount, vmessage)) {
                throw new Exception((String) vmessage.value);
            } else {
                // Takes record 0 only, so it relies on getByUnit returning at least one row.
                return recordset.getRecord(0).getField("CA_ID").getNumber();
            }
        }
    }

    // Fills the given record sets with the empty column structure of the
    // delivery note header, detail, box item, box, UID and attribute tables.
    public boolean getStructure(VariantHolder<Object> sets, VariantHolder<String> errorHolder) {
        // Any failure, such as an SQL error, a wrong array type or an array shorter than four, is
        // caught below and reported through errorHolder as a false return.
        try {
            if (sets.value == null) {
                // When no array is passed, seven empty sets are created, so every table below gets
                // a structure. Index 6 is never read here.
                sets.value = new RecordSet[]{new TransientRecordSet(),
                                   new TransientRecordSet(),
                                   new TransientRecordSet(),
                                   new TransientRecordSet(),
                                   new TransientRecordSet(),
                                   new TransientRecordSet(),
                                   new TransientRecordSet()};
            }
            // Callers may pass their own array. A null slot skips that table, and the array must
            // have at least four entries or indexing throws.
            RecordSet headerSet = ((RecordSet[]) sets.value)[0];
            RecordSet detailSet = ((RecordSet[]) sets.value)[1];
            RecordSet boxSet = ((RecordSet[]) sets.value)[2];
            RecordSet boxItemSet = ((RecordSet[]) sets.value)[3];
            // The UID and attribute slots are optional so that older four-element arrays still
            // work. Their structure is loaded only when the array reaches that length.
            RecordSet uidSet = ((RecordSet[]) sets.value).length >= 5
                    ? ((RecordSet[]) sets.value)[4]
                    : null;
            RecordSet attrSet = ((RecordSet[]) sets.value).length >= 6
                    ? ((RecordSet[]) sets.value)[5]
                    : null;
            // A single statement on the current transaction's connection is re-prepared for each
            // table in turn.
            NamedStatement statement = new NamedStatement(TxUnit
                    .getConnection());
            // The header joins STB with GDN on unit and number, so its columns are the shared
            // document columns followed by the delivery-specific ones. The lookup joins are left
            // outer so that a missing warehouse, person or unit leaves only that name column null.
            if (headerSet != null) {
                statement
                        .prepare("SELECT A1.UNIT_ID, A11.UNIT_CODE, A11.UNIT_NAME, "
                                + "A1.STB_NUM, A1.DOC_DATE, A1.FSCL_DATE, "
                                + "A1.WAREH_ID, A12.UNIT_NUM AS WAREH_NUM, A13.UNIT_NAME AS WAREH_NAME, "
                                + "A1.FSCL_UNIT_ID, A14.UNIT_CODE AS FSCL_UNIT_CODE, A14.UNIT_NAME AS FSCL_UNIT_NAME, "
                                + "A1.COST_GRP_ID, A1.TRAN_UNIT_ID, A33.UNIT_NUM AS TRAN_UNIT_NUM, A34.UNIT_NAME AS TRAN_UNIT_NAME, "
                                + "A1.LGC_WAREH_ID, A35.UNIT_NUM AS LGC_WAREH_NUM, A36.UNIT_NAME AS LGC_WAREH_NAME, "
                                + "A1.DR_TYPE, A1.SRC_DOC_TYPE, A1.SRC_DOC_UNIT_ID, A15.UNIT_CODE AS SRC_DOC_UNIT_CODE, "
                                + "A15.UNIT_NAME AS SRC_DOC_UNIT_NAME, A1.SRC_DOC_NUM, "
                                + "A1.CNTR_NUM, A1.LDG_STB_NUM, A1.INST_STL, A1.BRDG_MODE, A1.LOC_ADOPTED, A1.LOC_ID, A16.LOC_NUM, "
                                + "A1.CLN_AREA_ID, CA.CLN_AREA_NUM, CA.CLN_AREA_NAME, CA.OPT_ALLOC, "
                                + "A1.BXI_ENABLED, A1.BOX_REQD, A1.BOX_SCHD, A10.BST_ADOPTED, A10.AST_ADOPTED, A10.UID_ADOPTED, A10.PICK_UID_REQD, A10.RCK_UID_REQD, A10.BOX_UID_REQD, "
                                + "A1.TTL_EXPD_QTY, A1.TTL_QTY, A1.TTL_EXPD_BOX, A1.TTL_BOX, A1.TTL_PACK, A1.TTL_VAL, A1.TTL_RWD, A1.TTL_TAX, A1.TTL_MKV, A1.TTL_COST, A1.TTL_WGT, A1.FSCL_DATE_APTD, "
                                + "A1.COST_CHG, A1.POST_CTRL, "
                                + "A1.OPR_ID, A17.PRSNL_NUM AS OPR_NUM, A18.FULL_NAME AS OPR_NAME, "
                                + "A1.OP_TIME, A1.EFFECTIVE, A1.SUSPENDED, A1.CANCELLED, A1.REMARKS, "
                                + "A2.GDN_NUM, A2.DELIV_MODE, A2.FSCL_DELIV_MODE, A2.DELIV_RSN, "
                                + "A2.RCV_UNIT_ID, A21.UNIT_CODE AS RCV_UNIT_CODE, A21.UNIT_NAME AS RCV_UNIT_NAME, A2.RCV_WAREH_ID, A23.UNIT_CODE AS RCV_WAREH_CODE, B23.UNIT_NUM AS RCV_WAREH_NUM, A23.UNIT_NAME AS RCV_WAREH_NAME, A2.RCV_FSCL_UNIT_ID, A24.UNIT_CODE AS RCV_FSCL_UNIT_CODE, A24.UNIT_NAME AS RCV_FSCL_UNIT_NAME, "
                                + "A2.DELIV_MTHD, A2.DELIV_PSTD, A2.DELIV_PVN, A2.DELIV_CTY, A2.DELIV_DIST, A2.DELIV_ADDR, A2.RCVR_NAME, A2.RCVR_TEL_NUM, "
                                + "A2.PICK_REQD, A2.RCK_REQD, A2.VEH_REQD, A2.VWC_NUM, A2.CNSN_REQD, A2.CSB_NUM, "
                                + "A2.FTCHR_ID, A25.PRSNL_NUM AS FTCHR_NUM, A26.FULL_NAME AS FTCHR_NAME, A2.FTCH_ST_TIME, A2.FTCH_FIN_TIME, "
                                + "A2.DLVR_ID, A27.PRSNL_NUM AS DLVR_NUM, A28.FULL_NAME AS DLVR_NAME, A2.DELIV_TIME, "
                                + "A2.CNGNR_ID, A29.PRSNL_NUM AS CNGNR_NUM, A210.FULL_NAME AS CNGNR_NAME, A2.CNSN_TIME, "
                                + "A2.END_UNIT_ID, A30.UNIT_CODE AS END_UNIT_CODE, A30.UNIT_NAME AS END_UNIT_NAME,"
                                + "A2.END_WAREH_ID, A31.UNIT_NUM AS END_WAREH_NUM, A32.UNIT_NAME AS END_WAREH_NAME,"
                                + "A1.REVERSED, A1.IS_REV, A1.ORG_STB_NUM, A2.PROGRESS "
                                + "FROM (((((((((((((((((((((((((((((STB A1 INNER JOIN GDN A2 ON (A1.UNIT_ID = A2.UNIT_ID AND A1.STB_NUM = A2.GDN_NUM)) "
                                + "LEFT OUTER JOIN WAREH A10 ON (A1.WAREH_ID = A10.WAREH_ID)) " // WAREH
                                + "INNER JOIN SYS_UNIT A11 ON (A1.UNIT_ID = A11.UNIT_ID)) " // Unit
                                + "LEFT OUTER JOIN SYS_UNIT_OWNER A12 ON (A10.WAREH_ID = A12.UNIT_ID AND A10.OWNER_ID = A12.OWNER_ID)) " // 仓库末级号码
                                + "LEFT OUTER JOIN SYS_UNIT A13 ON (A1.WAREH_ID = A13.UNIT_ID)) " // 仓库名称
                                + "LEFT OUTER JOIN SYS_UNIT A14 ON (A1.FSCL_UNIT_ID = A14.UNIT_ID)) " // 财务单位
                                + "LEFT OUTER JOIN SYS_UNIT A15 ON (A1.SRC_DOC_UNIT_ID = A15.UNIT_ID)) " // Source
                                // Document
                                // Unit
                                + "LEFT OUTER JOIN WAREH_LOC A16 ON (A1.WAREH_ID = A16.WAREH_ID AND A1.LOC_ID = A16.LOC_ID)) " // 仓库货位编号
                                + "LEFT OUTER JOIN SYS_PRSNL_OWNER A17 ON (A1.OPR_ID = A17.PRSNL_ID AND A1.UNIT_ID = A17.OWNER_ID)) " // Operator
                                // Number
                                + "LEFT OUTER JOIN SYS_PRSNL A18 ON (A1.OPR_ID = A18.PRSNL_ID)) " // Operator
                                // Name
                                + "LEFT OUTER JOIN SYS_UNIT A21 ON (A2.RCV_UNIT_ID = A21.UNIT_ID)) " // Receiver
                                // Name
                                + "LEFT OUTER JOIN SYS_UNIT A23 ON (A2.RCV_WAREH_ID = A23.UNIT_ID)) " // A2. RCV_WAREH_ID 收货仓库                               
                                + "LEFT OUTER JOIN SYS_UNIT_OWNER B23 ON (A2.RCV_WAREH_ID = B23.UNIT_ID AND A2.RCV_UNIT_ID = B23.OWNER_ID)) " // 收货仓库末级号码                         
                                + "LEFT OUTER JOIN SYS_UNIT A24 ON (A2.RCV_FSCL_UNIT_ID = A24.UNIT_ID)) " // Receiver
                                // Fiscal
                                // Unit
                                + "LEFT OUTER JOIN SYS_PRSNL_OWNER A25 ON (A2.FTCHR_ID = A25.PRSNL_ID AND A2.UNIT_ID = A25.OWNER_ID)) " // Forwarder
                                // Number
                                + "LEFT OUTER JOIN SYS_PRSNL A26 ON (A2.FTCHR_ID = A26.PRSNL_ID)) " // Forwarder
                                // Name
                                + "LEFT OUTER JOIN SYS_PRSNL_OWNER A27 ON (A2.DLVR_ID = A27.PRSNL_ID AND A2.UNIT_ID = A27.OWNER_ID)) " // Deliverer
                                // Number
                                + "LEFT OUTER JOIN SYS_PRSNL A28 ON (A2.DLVR_ID = A28.PRSNL_ID)) " // Deliverer
                                // Name
                                + "LEFT OUTER JOIN SYS_PRSNL_OWNER A29 ON (A2.CNGNR_ID = A29.PRSNL_ID AND A2.UNIT_ID = A29.OWNER_ID)) " // Consignor
                                // Number
                                + "LEFT OUTER JOIN SYS_PRSNL A210 ON (A2.CNGNR_ID = A210.PRSNL_ID)) " // Consignor
                                // Name
                                + "LEFT OUTER JOIN SYS_UNIT A30 ON (A2.END_UNIT_ID = A30.UNIT_ID)) " // End
                                // Unit
                                + "LEFT OUTER JOIN WAREH B ON (A2.END_WAREH_ID = B.WAREH_ID)) " // WAREH
                                + "LEFT OUTER JOIN SYS_UNIT_OWNER A31 ON (B.OWNER_ID = A31.OWNER_ID AND B.WAREH_ID = A31.UNIT_ID)) " // 对方仓库末级号码
                                + "LEFT OUTER JOIN SYS_UNIT A32 ON (A2.END_WAREH_ID = A32.UNIT_ID)) " // End
                                // Warehouse
                                // Name

                                + "LEFT OUTER JOIN SYS_UNIT_OWNER A33 ON (A1.UNIT_ID = A33.OWNER_ID AND A1.TRAN_UNIT_ID = A33.UNIT_ID)) " // 运输单位数值编号
                                + "LEFT OUTER JOIN SYS_UNIT A34 ON (A1.TRAN_UNIT_ID = A34.UNIT_ID)) " // 运输单位
                                + "LEFT OUTER JOIN SYS_UNIT_OWNER A35 ON (A1.UNIT_ID = A35.OWNER_ID AND A1.LGC_WAREH_ID = A35.UNIT_ID)) " // 逻辑仓库数值编号
                                + "LEFT OUTER JOIN SYS_UNIT A36 ON (A1.LGC_WAREH_ID = A36.UNIT_ID)) " // Logical
                                // Warehouse
                                // Name          
                                + "LEFT OUTER JOIN CLN_AREA CA ON (A1.CLN_AREA_ID = CA.CLN_AREA_ID)) " // Clearance
                                // Area
                                + "WHERE 1 = 2");
                // WHERE 1 = 2 matches no row, so only the column metadata is copied into the set.
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        headerSet);
            }
            // Detail columns come from the product and product class lookups, so the layout
            // includes codes and names next to the stored line values.
            if (detailSet != null) {
                statement
                        .prepare("SELECT B.PROD_ID, B1.PROD_CODE, B2.PROD_CLS_ID, B2.PROD_CLS_CODE, B2.PROD_NAME, B2.UID_ADOPTED, B2.QTY_DIGIT, B1.COLOR_ID, B1.EDITION, B2.SPEC_GRP_ID, B1.SPEC_ID, "
                                + " B.LINE_NUM, B.ROW_NUM, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.EXPD_QTY, B.QTY, B.VAL, B.RWD, B.TAX, B.MK_UNIT_PRICE, B.MKV, B.APP_PRICE, B1.INNER_BC, B1.INTL_BC, B.UNIT_COST, B.COST, B.REMARKS "
                                + "FROM ((STB_DTL B LEFT OUTER JOIN PRODUCT B1 ON (B.PROD_ID = B1.PROD_ID)) "
                                + "LEFT OUTER JOIN PROD_CLS B2 ON (B1.PROD_CLS_ID = B2.PROD_CLS_ID)) "
                                + "  WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        detailSet);
            }
            // Box item rows take price columns from a per-class aggregate of the detail lines,
            // grouped by unit, note and product class, using MAX. One price row per class keeps
            // the join from multiplying box rows.
            if (boxSet != null) {
                statement
                        .prepare("SELECT B.PROD_CLS_ID, B1.PROD_CLS_CODE, B1.PROD_NAME, B1.UID_ADOPTED, B1.QTY_DIGIT, "
                                + "B.COLOR_ID, B.EDITION, B1.SPEC_GRP_ID, B.EGN_STR, B.LINE_NUM, B.SAT_ID, D.SAT_NUM, "
                                + "B.UNIT_QTY, B.EXPD_BOX, B.BOX, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.REMARKS, "
                                + "C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, C.APP_PRICE, C.UNIT_COST "
                                + "FROM ((((STB_BXI B LEFT OUTER JOIN PROD_CLS B1 ON (B.PROD_CLS_ID = B1.PROD_CLS_ID)) "
                                + "LEFT OUTER JOIN (SELECT A.UNIT_ID, A.STB_NUM, B.PROD_CLS_ID, "
                                + "MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE, "
                                + "MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.APP_PRICE) AS APP_PRICE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, MAX(A.UNIT_COST) AS UNIT_COST "
                                + "FROM STB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
                                + "GROUP BY A.UNIT_ID, A.STB_NUM, B.PROD_CLS_ID) C ON (B.UNIT_ID = C.UNIT_ID AND B.STB_NUM = C.STB_NUM AND B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                                + "LEFT OUTER JOIN SAT D ON (B.SAT_ID = D.SAT_ID)) "
                                + "LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) "
                                + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        boxSet);
            }
            // Box rows join the BOX master, so the layout carries the box's class, colour, edition
            // and assortment alongside the counted quantities.
            if (boxItemSet != null) {
                statement.prepare("SELECT A.BOX_CODE, A.LINE_NUM, A.EXPD_BOX, "
                        + "A.BOX, B.BXI_ENABLED, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID "
                        + "FROM (STB_BOX A LEFT OUTER JOIN BOX B ON (A.BOX_CODE= B.BOX_CODE)) WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        boxItemSet);
            }
            // The UID layout holds one row per product UID with its product and quantity.
            if (uidSet != null) {
                statement.prepare("SELECT A.PROD_UID, A.PROD_ID, A.QTY "
                        + "FROM STB_UID A WHERE 1 = 2");
                 RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                         uidSet);
            }
            // Attribute rows are plain type and value pairs from DOC_ATTR.
            if(attrSet != null){
            	statement.prepare("SELECT ATTR_TYPE, ATTR_VAL FROM DOC_ATTR WHERE 1 = 2");
            	RecordSetHelper.loadFromResultSet(statement.executeQuery(),
            			attrSet);
            }
            // The statement is closed only on success. On an exception it is left unclosed.
            statement.close();
            return true;
        } catch (Exception e) {
            // The error text goes into errorHolder, and the method falls through to return false.
            ExceptionFormat.format(e, errorHolder);
        }
        return false;
    }

    /**
     * Looks up one delivery note; key is a two-element array holding the unit (a BigDecimal id or a
     * String code) and the note number. Returns false, with a not-found message, when no header row
     * matches.
     */
    public boolean get(Object key, VariantHolder<Object> recordSets, VariantHolder<String> message) throws RemoteException {
        try {
            Object unitID = ((Object[]) key)[0];
            String gdnNum = (String) ((Object[]) key)[1];

            // A holder with no value gets six empty record sets, so every part of the note is loaded. A
            // null holder only checks whether the note exists.
            if (recordSets != null && recordSets.value == null) {
                recordSets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet() };
            }
            // A caller-supplied array may be shorter than six. Slots past its end stay null, and their
            // queries are skipped below.
            RecordSet recordSet0 = (recordSets != null && ((RecordSet[]) recordSets.value).length >= 1)
                    ? ((RecordSet[]) recordSets.value)[0]
                    : null;
            RecordSet recordSet1 = (recordSets != null && ((RecordSet[]) recordSets.value).length >= 2)
                    ? ((RecordSet[]) recordSets.value)[1]
                    : null;
            RecordSet recordSet2 = (recordSets != null && ((RecordSet[]) recordSets.value).length >= 3)
                    ? ((RecordSet[]) recordSets.value)[2]
                    : null;
            RecordSet recordSet3 = (recordSets != null && ((RecordSet[]) recordSets.value).length >= 4)
                    ? ((RecordSet[]) recordSets.value)[3]
                    : null;
            RecordSet recordSet4 = (recordSets != null && ((RecordSet[]) recordSets.value).length >= 5)
                    ? ((RecordSet[]) recordSets.value)[4]
                    : null;
            RecordSet recordSet5 = (recordSets != null && ((RecordSet[]) recordSets.value).length >= 6)
                    ? ((RecordSet[]) recordSets.value)[5]
                    : null;

            NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
            // The note shares its number with its STB row (A1.STB_NUM = A2.GDN_NUM), so all detail
            // tables below are keyed by STB_NUM. The name and number lookups are outer joins, so a
            // missing referenced row yields nulls rather than dropping the note.
            String sql = "SELECT A1.UNIT_ID, A11.UNIT_CODE, A11.UNIT_NAME, A1.STB_NUM, A1.DOC_DATE, A1.FSCL_DATE, A1.WAREH_ID, A12.UNIT_NUM AS WAREH_NUM, A13.UNIT_NAME AS WAREH_NAME, A1.FSCL_UNIT_ID, A14.UNIT_CODE AS FSCL_UNIT_CODE, A14.UNIT_NAME AS FSCL_UNIT_NAME, A1.COST_GRP_ID, A1.TRAN_UNIT_ID, A33.UNIT_NUM AS TRAN_UNIT_NUM, A34.UNIT_NAME AS TRAN_UNIT_NAME, A1.LGC_WAREH_ID, A35.UNIT_NUM AS LGC_WAREH_NUM, A36.UNIT_NAME AS LGC_WAREH_NAME, A1.DR_TYPE, A1.SRC_DOC_TYPE, A1.SRC_DOC_UNIT_ID, A15.UNIT_CODE AS SRC_DOC_UNIT_CODE, A15.UNIT_NAME AS SRC_DOC_UNIT_NAME, A1.SRC_DOC_NUM, A1.CNTR_NUM, A1.LDG_STB_NUM, A1.INST_STL, A1.BRDG_MODE, A1.LOC_ADOPTED, A1.LOC_ID, A16.LOC_NUM, A1.CLN_AREA_ID, CA.CLN_AREA_NUM, CA.CLN_AREA_NAME, CA.OPT_ALLOC, A1.BXI_ENABLED, A1.BOX_REQD, A1.BOX_SCHD, A10.BST_ADOPTED, A10.AST_ADOPTED, A10.UID_ADOPTED, A10.PICK_UID_REQD, A10.RCK_UID_REQD, A10.BOX_UID_REQD, A1.TTL_EXPD_QTY, A1.TTL_QTY, A1.TTL_EXPD_BOX, A1.TTL_BOX, A1.TTL_PACK, A1.TTL_VAL, A1.TTL_RWD, A1.TTL_TAX, A1.TTL_MKV, A1.TTL_COST, A1.TTL_WGT, A1.FSCL_DATE_APTD, A1.COST_CHG, A1.POST_CTRL, A1.OPR_ID, A17.PRSNL_NUM AS OPR_NUM, A18.FULL_NAME AS OPR_NAME, A1.OP_TIME, A1.EFFECTIVE, A1.SUSPENDED, A1.CANCELLED, A1.REMARKS, A2.GDN_NUM, A2.DELIV_MODE, A2.FSCL_DELIV_MODE, A2.DELIV_RSN, A2.RCV_UNIT_ID, A21.UNIT_CODE AS RCV_UNIT_CODE, A21.UNIT_NAME AS RCV_UNIT_NAME, A2.RCV_WAREH_ID, A23.UNIT_CODE AS RCV_WAREH_CODE, B23.UNIT_NUM AS RCV_WAREH_NUM, A23.UNIT_NAME AS RCV_WAREH_NAME, A2.RCV_FSCL_UNIT_ID, A24.UNIT_CODE AS RCV_FSCL_UNIT_CODE, A24.UNIT_NAME AS RCV_FSCL_UNIT_NAME, A2.DELIV_MTHD, A2.DELIV_PSTD, A2.DELIV_PVN, A2.DELIV_CTY, A2.DELIV_DIST, A2.DELIV_ADDR, A2.RCVR_NAME, A2.RCVR_TEL_NUM, A2.PICK_REQD, A2.RCK_REQD, A2.VEH_REQD, A2.VWC_NUM, A2.CNSN_REQD, A2.CSB_NUM, A2.FTCHR_ID, A25.PRSNL_NUM AS FTCHR_NUM, A26.FULL_NAME AS FTCHR_NAME, A2.FTCH_ST_TIME, A2.FTCH_FIN_TIME, A2.DLVR_ID, A27.PRSNL_NUM AS DLVR_NUM, A28.FULL_NAME AS DLVR_NAME, A2.DELIV_TIME, A2.CNGNR_ID, A29.PRSNL_NUM AS CNGNR_NUM, A210.FULL_NAME AS CNGNR_NAME, A2.CNSN_TIME, A2.END_UNIT_ID, A30.UNIT_CODE AS END_UNIT_CODE, A30.UNIT_NAME AS END_UNIT_NAME,A2.END_WAREH_ID, A31.UNIT_NUM AS END_WAREH_NUM, A32.UNIT_NAME AS END_WAREH_NAME,A1.REVERSED, A1.IS_REV, A1.ORG_STB_NUM, A2.PROGRESS "
                    + "FROM (((((((((((((((((((((((((((((STB A1 INNER JOIN GDN A2 ON (A1.UNIT_ID = A2.UNIT_ID AND A1.STB_NUM = A2.GDN_NUM)) LEFT OUTER JOIN WAREH A10 ON (A1.WAREH_ID = A10.WAREH_ID)) INNER JOIN SYS_UNIT A11 ON (A1.UNIT_ID = A11.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER A12 ON (A10.WAREH_ID = A12.UNIT_ID AND A10.OWNER_ID = A12.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT A13 ON (A1.WAREH_ID = A13.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A14 ON (A1.FSCL_UNIT_ID = A14.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A15 ON (A1.SRC_DOC_UNIT_ID = A15.UNIT_ID)) LEFT OUTER JOIN WAREH_LOC A16 ON (A1.WAREH_ID = A16.WAREH_ID AND A1.LOC_ID = A16.LOC_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A17 ON (A1.OPR_ID = A17.PRSNL_ID AND A1.UNIT_ID = A17.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A18 ON (A1.OPR_ID = A18.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT A21 ON (A2.RCV_UNIT_ID = A21.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A23 ON (A2.RCV_WAREH_ID = A23.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER B23 ON (A2.RCV_WAREH_ID = B23.UNIT_ID AND A2.RCV_UNIT_ID = B23.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT A24 ON (A2.RCV_FSCL_UNIT_ID = A24.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A25 ON (A2.FTCHR_ID = A25.PRSNL_ID AND A2.UNIT_ID = A25.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A26 ON (A2.FTCHR_ID = A26.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A27 ON (A2.DLVR_ID = A27.PRSNL_ID AND A2.UNIT_ID = A27.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A28 ON (A2.DLVR_ID = A28.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER A29 ON (A2.CNGNR_ID = A29.PRSNL_ID AND A2.UNIT_ID = A29.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL A210 ON (A2.CNGNR_ID = A210.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT A30 ON (A2.END_UNIT_ID = A30.UNIT_ID)) LEFT OUTER JOIN WAREH B ON (A2.END_WAREH_ID = B.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER A31 ON (B.OWNER_ID = A31.OWNER_ID AND B.WAREH_ID = A31.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A32 ON (A2.END_WAREH_ID = A32.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER A33 ON (A1.UNIT_ID = A33.OWNER_ID AND A1.TRAN_UNIT_ID = A33.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A34 ON (A1.TRAN_UNIT_ID = A34.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER A35 ON (A1.UNIT_ID = A35.OWNER_ID AND A1.LGC_WAREH_ID = A35.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT A36 ON (A1.LGC_WAREH_ID = A36.UNIT_ID)) LEFT OUTER JOIN CLN_AREA CA ON (A1.CLN_AREA_ID = CA.CLN_AREA_ID)) WHERE ";
            BigDecimal p_unit_id = null;
            // The unit is given either by its id or by its code
            if (unitID instanceof BigDecimal) {
                sql += " A1.UNIT_ID = :" + "UNIT_ID";
            } else if (unitID instanceof String) {
                sql += " A11.UNIT_CODE = :" + "UNIT_CODE";
            }
            sql += " AND A1.STB_NUM = :" + "STB_NUM";
            namedStatement.prepare(sql);
            // The parameter set here must match the placeholder appended above. A String key binds
            // UNIT_CODE, not UNIT_ID.
            if (unitID instanceof BigDecimal) {
                namedStatement.setBigDecimal("UNIT_ID", (BigDecimal) unitID);
            } else {
                namedStatement.setString("UNIT_CODE", (String) unitID);
            }
            namedStatement.setString("STB_NUM", gdnNum);
            ResultSet resultSet = namedStatement.executeQuery();

            boolean exist;
            // The numeric unit id is taken from the header row, so the detail queries can bind UNIT_ID
            // even when the caller passed a unit code.
            if (recordSet0 != null) {
                RecordSetHelper.loadFromResultSet(resultSet, recordSet0);
                exist = recordSet0.recordCount() > 0;
                if (exist) {
                    p_unit_id = recordSet0.getRecord(0).getField("UNIT_ID").getNumber();
                }
            } else {
                // Without a target record set, only the first row is read, to learn existence and the unit
                // id.
                exist = resultSet.next();
                if (exist) {
                    p_unit_id = resultSet.getBigDecimal("UNIT_ID");
                }
                resultSet.close();
            }

            if (exist) {

                if (recordSet1 != null) {
                    sql = "SELECT B.PROD_ID, B1.PROD_CODE, B2.PROD_CLS_ID, B2.PROD_CLS_CODE, B2.PROD_NAME, B2.UID_ADOPTED, B2.QTY_DIGIT, B1.COLOR_ID, B1.EDITION, B2.SPEC_GRP_ID, B1.SPEC_ID,  B.LINE_NUM, B.ROW_NUM, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.EXPD_QTY, B.QTY, B.VAL, B.RWD, B.TAX, B.MK_UNIT_PRICE, B.MKV, B.APP_PRICE, B1.INNER_BC, B1.INTL_BC, B.UNIT_COST, B.COST, B.REMARKS "
                            + "FROM ((STB_DTL B LEFT OUTER JOIN PRODUCT B1 ON (B.PROD_ID = B1.PROD_ID)) LEFT OUTER JOIN PROD_CLS B2 ON (B1.PROD_CLS_ID = B2.PROD_CLS_ID))  ";

                    // The extender runs before WHERE and ORDER BY are appended, so it only sees the
                    // SELECT/FROM text. The aliases it may refer to are passed as "B2;B1".
                    sql = DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("GDN"), sql,
                            "B2;B1");

                    // Ordering by line number keeps detail rows in document line order.
                    sql += " WHERE B.UNIT_ID = :UNIT_ID AND B.STB_NUM = :STB_NUM ORDER BY B.LINE_NUM, B1.PROD_CODE";

                    namedStatement.prepare(sql);
                    namedStatement.setBigDecimal("UNIT_ID", p_unit_id);
                    namedStatement.setString("STB_NUM", gdnNum);
                    resultSet = namedStatement.executeQuery();
                    RecordSetHelper.loadFromResultSet(resultSet, recordSet1);
                }

                if (recordSet2 != null) {
                    // Subquery C collapses the detail prices to one row per product class, taking MAX of
                    // each price. This lets the join attach prices without multiplying box-item rows. The
                    // unit join G reads the part of EGN_STR after '@' as a unit id, e.g. "X@12" looks up
                    // unit 12. With no '@' the id is NULL, so the BXI_UNIT columns are null.
                    sql = "SELECT B.PROD_CLS_ID, B1.PROD_CLS_CODE, B1.PROD_NAME, B1.UID_ADOPTED, B1.QTY_DIGIT, B.COLOR_ID, B.EDITION, B1.SPEC_GRP_ID, B.EGN_STR, B.LINE_NUM, B.SAT_ID, D.SAT_NUM, B.UNIT_QTY, B.EXPD_BOX, B.BOX, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, B.REMARKS, C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, C.APP_PRICE, C.UNIT_COST "
                            + "FROM ((((STB_BXI B LEFT OUTER JOIN PROD_CLS B1 ON (B.PROD_CLS_ID = B1.PROD_CLS_ID)) LEFT OUTER JOIN (SELECT A.UNIT_ID, A.STB_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.APP_PRICE) AS APP_PRICE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, MAX(A.UNIT_COST) AS UNIT_COST "
                            + "FROM STB_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) GROUP BY A.UNIT_ID, A.STB_NUM, B.PROD_CLS_ID) C ON (B.UNIT_ID = C.UNIT_ID AND B.STB_NUM = C.STB_NUM AND B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN SAT D ON (B.SAT_ID = D.SAT_ID)) LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ";
                    // Only the class alias B1 exists in this query, so only it is passed to the extender.
                    sql = DocProductClassSQLExtender.extend(DocProductClassSQLExtender.getFormula("GDN"), sql,
                            "B1");
                    sql += " WHERE B.UNIT_ID = :UNIT_ID AND B.STB_NUM = :STB_NUM ORDER BY B.LINE_NUM, B1.PROD_CLS_CODE";

                    namedStatement.prepare(sql);

                    namedStatement.setBigDecimal("UNIT_ID", p_unit_id);
                    namedStatement.setString("STB_NUM", gdnNum);
                    resultSet = namedStatement.executeQuery();
                    RecordSetHelper.loadFromResultSet(resultSet, recordSet2);
                }

                if (recordSet3 != null) {
                    namedStatement.prepare("SELECT A.BOX_CODE, A.LINE_NUM, A.EXPD_BOX, A.BOX, B.BXI_ENABLED, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID "
                            + "FROM (STB_BOX A LEFT OUTER JOIN BOX B ON (A.BOX_CODE= B.BOX_CODE)) WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM " + "ORDER BY A.LINE_NUM, A.BOX_CODE");
                    namedStatement.setBigDecimal("UNIT_ID", p_unit_id);
                    namedStatement.setString("STB_NUM", gdnNum);
                    resultSet = namedStatement.executeQuery();
                    RecordSetHelper.loadFromResultSet(resultSet, recordSet3);
                }

                if (recordSet4 != null) {
                    // No ORDER BY here, so UID rows come back in whatever order the database returns them.
                    namedStatement.prepare("SELECT A.PROD_UID, A.PROD_ID, A.QTY FROM STB_UID A WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM ");
                    namedStatement.setBigDecimal("UNIT_ID", p_unit_id);
                    namedStatement.setString("STB_NUM", gdnNum);
                    resultSet = namedStatement.executeQuery();
                    RecordSetHelper.loadFromResultSet(resultSet, recordSet4);
                }

                if (recordSet5 != null) {
                    // Document attributes are shared across document types, so the type "GDN" is part of the
                    // key.
                    namedStatement.prepare("SELECT ATTR_TYPE, ATTR_VAL FROM DOC_ATTR WHERE DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
                    namedStatement.setString("DOC_TYPE", "GDN");
                    namedStatement.setBigDecimal("DOC_UNIT_ID", p_unit_id);
                    namedStatement.setString("DOC_NUM", gdnNum);
                    resultSet = namedStatement.executeQuery();
                    RecordSetHelper.loadFromResultSet(resultSet, recordSet5);
                }
            }

            // Closed on both paths, after all record sets are loaded.
            namedStatement.close();

            // The message is written only when the note is missing, so callers may pass a null message
            // holder only when they expect a hit.
            if (!exist) {
                message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                        DataModel.getDefault().getCaption("GDN"), gdnNum);
            }

            return exist;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Lists delivery notes by unit id. The key, holder and message handling are the same as in the
     * shared loader.
     */
    public boolean list(Object key, VariantHolder<Object> recordSets, VariantHolder<String> message) {
        return loadDeliveryNotes("UNIT_ID", key, recordSets, message);
    }

    /**
     * Inserts one goods delivery note as a GDN header plus an STB header, then its detail, box,
     * UID and attribute rows, in one transaction. Any exception sets rollback, writes errorMsg and
     * returns false. newKey is {ownerId, recordKey}.
     */
    public boolean add(Object key, Object sets, VariantHolder<Object> newKey,
            VariantHolder<Object> newSets, VariantHolder<String> errorMsg) {
        try {

            // Set fields
            DeltaRecordSet gdnDrs = ((DeltaRecordSet[]) sets)[0];
            // sets must hold at least the header and detail sets. Slots 2 to 5 are optional and
            // read as null when the array is shorter.
            DeltaRecordSet stbDtlDrs = ((DeltaRecordSet[]) sets)[1];
            DeltaRecordSet stbBxiDrs = ((DeltaRecordSet[]) sets).length >= 3 ? ((DeltaRecordSet[]) sets)[2] : null;
            DeltaRecordSet stbBoxDrs = ((DeltaRecordSet[]) sets).length >= 4 ? ((DeltaRecordSet[]) sets)[3] : null;
            DeltaRecordSet stbUidDrs = ((DeltaRecordSet[]) sets).length >= 5 ? ((DeltaRecordSet[]) sets)[4] : null;
            DeltaRecordSet gdnAttrDrs = ((DeltaRecordSet[]) sets).length >= 6 ? ((DeltaRecordSet[]) sets)[5] : null;

            // Check parameters
            if (gdnDrs.recordCount() != 1 || gdnDrs.getState(0) != 1)
                throw new IllegalArgumentException();
				
            SysParameterHome sysParamHome = WaiterFactory
            .getWaiter(SysParameterHome.class);
            boolean privilegeByMode = BoolStr.getBoolean(sysParamHome.getValue("GOODS_DELIVERY_NOTE_PRIVILEGE_BY_MODE"));
					
            // Current Owner (Platform) PKey
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
            .getContext().getTopic("OWNER_ID");
	        
            // Test the user's add-privilege.
            BigDecimal warehId = gdnDrs.getNewRecord(0).getField("WAREH_ID").getNumber();
            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            // A failed per-warehouse check is not final. When the mode parameter is on, a listed
            // GOODS_DELIVERY_NOTE_ADD@ privilege also grants the add.
            if (!sysUserPaHome.validate(null, "GOODS_DELIVERY_NOTE_ADD", warehId, errorMsg)) {
                boolean bPassed = false;
                // The first validate message is kept because listSummary may overwrite errorMsg.
                // The user then sees the warehouse denial, not the mode lookup result.
                String errorMsgForModePriv = errorMsg.value;
                if (privilegeByMode) {
                    ConditionTree where = new ConditionTree();
                    where.setRoot(new ConditionJointNode("AND"));
                    ConditionLeafNode modePrivCln = new ConditionLeafNode("PRIV_ID", RecordFieldFormat.STRING, "LL");
                    modePrivCln.setString("GOODS_DELIVERY_NOTE_ADD@");
                    where.addChildLast(where.getRoot(), modePrivCln);
                    HashMap listcondition = new HashMap();
                    listcondition.put("bound", where);
		        	
                    VariantHolder listResult = new VariantHolder();
                    listResult.value = new TransientRecordSet();
                    if (!sysUserPaHome.listSummary(null, listcondition, listResult, errorMsg))
                        throw new Exception(errorMsg.value);
                    // The mode path passes on the presence of at least one matching row, not on
                    // its content.
                    bPassed = (((RecordSet) listResult.value).recordCount() > 0);
                }
                if (!bPassed)
                    throw new Exception(errorMsgForModePriv);
            }

            // Record PKey
            String recordKey = null;
            // A caller-supplied number in key[1] is used as is. Only a null key or a null key[1]
            // draws a fresh STB_NUM from the reference sequence.
            if (key == null || ((Object[]) key)[1] == null) {
                // Generate a new number
                recordKey = (String) WaiterFactory.getWaiter(SysRefNumberHome.class)
                            .fetch("STB_NUM", ownerId, 1);
            } else {
                recordKey = (String) ((Object[]) key)[1];
            }
            // The owner from the session, not UNIT_ID from the record, forms the returned key.
            // weigh and DOC_ATTR also use the owner, so these are assumed to match.
            newKey.value = new Object[] {ownerId, recordKey};
        	
            // Begin to insert the record.
	        
            // Current datetime
            Date now = WaiterFactory
          .getWaiter(SysInformationHome.class).now();
	        
        // With LOC_ADOPTED off, any sent LOC_ID is cleared. With it on, a missing LOC_ID aborts
        // the add with a "not set" message.
        if (!BoolStr.getBoolean(gdnDrs.getNewRecord(0).getField("LOC_ADOPTED").getString()))
            gdnDrs.getNewRecord(0).getField("LOC_ID").clear();
        else if (gdnDrs.getNewRecord(0).getField("LOC_ID").isNull())
            throw new IllogicException(
                  MessageFormat.format(
                        DataModel.getDefault().getSentence(
                              "MSG_ITEM_HAS_NOT_BEEN_SET"),
                        DataModel.getDefault().getCaption("DELIV_LOC")));

            if (gdnDrs.getNewRecord(0).getField("DOC_DATE").isNull())
                gdnDrs.getNewRecord(0).getField("DOC_DATE").setDate(now);

            if (gdnDrs.getNewRecord(0).getField("INST_STL").isNull())
                gdnDrs.getNewRecord(0).getField("INST_STL").setString("F");

        // FSCL_DATE defaults from DOC_DATE. That default must run after DOC_DATE has its own
        // default of now.
        if (BoolStr.getBoolean(gdnDrs.getNewRecord(0).getField("FSCL_DATE_APTD").getString()) && gdnDrs.getNewRecord(0).getField("FSCL_DATE").isNull())
            gdnDrs.getNewRecord(0).getField("FSCL_DATE").setDate(gdnDrs.getNewRecord(0).getField("DOC_DATE").getDate());

            // These flags are forced whatever the caller sent. Only BRDG_MODE and IS_REV keep a
            // supplied value.
            gdnDrs.getNewRecord(0).getField("COST_CHG").setString("F");
            gdnDrs.getNewRecord(0).getField("DR_TYPE").setString("D");
            gdnDrs.getNewRecord(0).getField("POST_CTRL").setString("U");

        if (gdnDrs.getNewRecord(0).getField("BRDG_MODE").isNull())
            gdnDrs.getNewRecord(0).getField("BRDG_MODE").setString("D");

        gdnDrs.getNewRecord(0).getField("REVERSED").setString("F");

        if (gdnDrs.getNewRecord(0).getField("IS_REV").isNull())
            gdnDrs.getNewRecord(0).getField("IS_REV").setString("F");

            gdnDrs.getNewRecord(0).getField("OPR_ID").setNumber(
                  (BigDecimal) WaiterFactory.getSession().getContext()
                        .getTopic("USER_ID"));
            gdnDrs.getNewRecord(0).getField("OPR_NUM").setString(
                  (String) WaiterFactory.getSession().getContext()
                        .getTopic("USER_CODE"));
            gdnDrs.getNewRecord(0).getField("OPR_NAME").setString(
                  (String) WaiterFactory.getSession().getContext()
                        .getTopic("USER_NAME"));
            gdnDrs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            gdnDrs.getNewRecord(0).getField("EFFECTIVE").setString("F");
            gdnDrs.getNewRecord(0).getField("PROGRESS").setString("PG");
            gdnDrs.getNewRecord(0).getField("SUSPENDED").setString("F");
            gdnDrs.getNewRecord(0).getField("CANCELLED").setString("F");

            // Totals start at zero and are overwritten below only when matching detail or box rows
            // are saved. A note with no detail rows is stored with zero totals.
            gdnDrs.getNewRecord(0).getField("TTL_EXPD_QTY").setNumber(
                  BigDecimal.ZERO);
            gdnDrs.getNewRecord(0).getField("TTL_QTY").setNumber(
                  BigDecimal.ZERO);
            gdnDrs.getNewRecord(0).getField("TTL_EXPD_BOX").setNumber(
              BigDecimal.ZERO);
            gdnDrs.getNewRecord(0).getField("TTL_BOX").setNumber(
              BigDecimal.ZERO);
            gdnDrs.getNewRecord(0).getField("TTL_VAL").setNumber(
                  BigDecimal.ZERO);
            gdnDrs.getNewRecord(0).getField("TTL_TAX").setNumber(
            BigDecimal.ZERO);
        RecordField ttlWgtRecordField = gdnDrs.getNewRecord(0).getField("TTL_WGT");
        // TTL_WGT is optional in the record layout, so it is set only when the field exists.
        if (ttlWgtRecordField != null)
            ttlWgtRecordField.setNumber(BigDecimal.ZERO);

            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            HashMap foreignKeyValues = new HashMap();

            // The same header record is saved twice, first as GDN and then as STB, sharing one
            // number. The GDN save omits the fetch, delivery and consignment fields set by later
            // steps.
            rh.table = "GDN";
            rh.option = 1;
            foreignKeyValues.clear();
            foreignKeyValues.put("UNIT_ID", gdnDrs.getNewRecord(0)
                  .getField("UNIT_ID").getNumber());
            foreignKeyValues.put("GDN_NUM", recordKey);
            rh.foreignKeyValues = foreignKeyValues;
            rh.omitFields = new String[] {"VWC_NUM", 
                    "CSB_NUM", "FTCHR_ID", "FTCH_ST_TIME", "FTCH_FIN_TIME",
                    "DLVR_ID", "DELIV_TIME", "CNGNR_ID", "CNSN_TIME"};

            rh.save(gdnDrs);

            rh.table = "STB";
            rh.option = 1;
            foreignKeyValues.clear();
            foreignKeyValues.put("UNIT_ID", gdnDrs.getNewRecord(0)
                  .getField("UNIT_ID").getNumber());
            foreignKeyValues.put("STB_NUM", recordKey);
            rh.foreignKeyValues = foreignKeyValues;
            // omitFields must be reset here, or the GDN omissions would also drop those columns
            // from STB.
            rh.omitFields = null;

            rh.save(gdnDrs);

            rh.initValues = null;

            // STB_DTL
            if (stbDtlDrs.recordCount() > 0) {
                rh.table = "STB_DTL";
                rh.omitFields = null;

                rh.save(stbDtlDrs);

                // aggregate reads the rows just saved in STB_DTL and updates the matching STB
                // totals. The returned values are copied into the in-memory header so that newSets
                // reflects them. The order of o[] follows the order of this array.
                ResolveHelper.Aggregate[] a = new ResolveHelper.Aggregate[] {
                      new ResolveHelper.Aggregate(0,
                            "EXPD_QTY", "TTL_EXPD_QTY"),
                      new ResolveHelper.Aggregate(0,
                            "QTY", "TTL_QTY"),
                      new ResolveHelper.Aggregate(0,
                            "VAL", "TTL_VAL"),
                      new ResolveHelper.Aggregate(0,
                            "TAX", "TTL_TAX"),
                      new ResolveHelper.Aggregate(0,
                            "MKV", "TTL_MKV"),
                      new ResolveHelper.Aggregate(0,
                            "COST", "TTL_COST") };
                Object[] o = rh.aggregate(a, "STB");
                // Weight is computed separately from the STB_DTL quantities and is only written
                // back when the layout has TTL_WGT.
                BigDecimal w = DocumentCalculator.weigh(TxUnit.getConnection(), "STB", "STB_DTL", new String[] {"UNIT_ID", "STB_NUM"}, new Object[] {ownerId, recordKey}, "TTL_WGT", "QTY");
                if (gdnDrs.recordCount() == 1) {
                    gdnDrs.getNewRecord(0).getField("TTL_EXPD_QTY")
                          .setNumber((BigDecimal) o[0]);
                    gdnDrs.getNewRecord(0).getField("TTL_QTY").setNumber(
                          (BigDecimal) o[1]);
                    gdnDrs.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) o[2]);
                    gdnDrs.getNewRecord(0).getField("TTL_TAX").setNumber((BigDecimal) o[3]);
                    gdnDrs.getNewRecord(0).getField("TTL_MKV").setNumber((BigDecimal) o[4]);
                    gdnDrs.getNewRecord(0).getField("TTL_COST").setNumber((BigDecimal) o[5]);
                    if (ttlWgtRecordField != null)
                        ttlWgtRecordField.setNumber(w);
                }
            }
	        
            // Box incidental
        if (BoolStr.getBoolean(gdnDrs.getNewRecord(0).getField("BXI_ENABLED").getString())) {
                if (stbBxiDrs != null && stbBxiDrs.recordCount() > 0) {
                rh.table = "STB_BXI";
                rh.omitFields = null;
                // The eigen-string listener applies only while box incidentals are saved, and it
                // is removed immediately afterwards.
                rh.listener =
                WaiterFactory
                .getWaiter(EigenStringHome.class)
          .getResolveListener();

                rh.save(stbBxiDrs);

                rh.listener = null;

                  ResolveHelper.Aggregate[] a = new ResolveHelper.Aggregate[] {
                      new ResolveHelper.Aggregate(
                            0, "EXPD_BOX",
                            "TTL_EXPD_BOX"),
                      new ResolveHelper.Aggregate(
                      0, "BOX", "TTL_BOX") };
                  // This sets TTL_BOX from the box incidentals. If STB_BOX rows are saved later,
                  // their aggregate overwrites TTL_BOX again.
                  Object[] o = rh.aggregate(a, "STB");
                    if (gdnDrs.recordCount() == 1) {
                        gdnDrs.getNewRecord(0).getField("TTL_EXPD_BOX")
                              .setNumber((BigDecimal) o[0]);
                        gdnDrs.getNewRecord(0).getField("TTL_BOX").setNumber(
                          (BigDecimal) o[1]);
                    }
                }
            }

            // STB_BOX
        if (BoolStr.getBoolean(gdnDrs.getNewRecord(0).getField("BOX_SCHD").getString())
              || BoolStr.getBoolean(gdnDrs.getNewRecord(0).getField("BOX_REQD")
                    .getString())) {
                if (stbBoxDrs != null && stbBoxDrs.recordCount() > 0) {
                rh.table = "STB_BOX";
                rh.omitFields = null;

                rh.save(stbBoxDrs);

              ResolveHelper.Aggregate[] a = new ResolveHelper.Aggregate[] {
                  new ResolveHelper.Aggregate(0, "BOX",
                        "TTL_BOX") };
              Object[] o = rh.aggregate(a, "STB");
                if (gdnDrs.recordCount() == 1)
                    gdnDrs.getNewRecord(0).getField("TTL_BOX")
                          .setNumber((BigDecimal) o[0]);
                }
            }

            // 背标
            boolean isUidEnabled = BoolStr.getBoolean(gdnDrs.getNewRecord(0).getField("UID_ADOPTED").getString());
            if (!isUidEnabled) {
                // When the note does not adopt UIDs itself, the system parameter table keyed by
                // "GDN" can still enable them.
                isUidEnabled = BoolStr.getBoolean(new PatternedCodeTable(sysParamHome.getValue("DOC_UID_ENABLED")).get(new String[] {"GDN"}, null));
            }

            if (isUidEnabled) {
                if (stbUidDrs != null && stbUidDrs.recordCount() > 0) {
                // STB_UID reuses the foreign key values and omitFields left over from the previous
                // save.
                rh.table = "STB_UID";
                rh.save(stbUidDrs);
                }
            }

            if (gdnAttrDrs != null && gdnAttrDrs.recordCount() > 0) {
                rh.table = "DOC_ATTR";
                // foreignKeyValues is the same map object already assigned to rh, so clearing it
                // also changes the keys seen by rh.
                foreignKeyValues.clear();
                foreignKeyValues.put("DOC_TYPE", "GDN");
                foreignKeyValues.put("DOC_UNIT_ID", ownerId);
                foreignKeyValues.put("DOC_NUM", recordKey);
                rh.foreignKeyValues = foreignKeyValues;
                rh.save(gdnAttrDrs);
            }

            boolean isRev = BoolStr.getBoolean(gdnDrs.getNewRecord(0).getField("IS_REV").getString());
            // Only non-reversal notes mark their source document as delivering. The source is
            // marked only when all three source fields are set and the number is non-empty.
            if (!isRev) {
                String srcDocType = gdnDrs.getNewRecord(0).getField(
                  "SRC_DOC_TYPE").getString();
            BigDecimal srcDocUnitId = gdnDrs.getNewRecord(0).getField(
                  "SRC_DOC_UNIT_ID").getNumber();
            String srcDocNum = gdnDrs.getNewRecord(0).getField(
                  "SRC_DOC_NUM").getString();
                if (srcDocType != null && srcDocUnitId != null && srcDocNum != null
                        && srcDocNum.length() > 0) {
                            // startDocDeliver's boolean result is not checked here. The add
                            // carries on unless it throws.
                            startDocDeliver(srcDocType, srcDocUnitId, srcDocNum, errorMsg);
            }
        }

        // Run wedges
        WedgeManager.run(GoodsDeliveryNoteWaiter.class.getName() + ".add",
              newKey.value);

        if (newSets != null) {
            // The returned array always has six slots, whether or not the caller passed fewer.
            DeltaRecordSet[] drs = new DeltaRecordSet[] {
                  new DeltaRecordSet(), new DeltaRecordSet(),
                  new DeltaRecordSet(), new DeltaRecordSet(),
                  new DeltaRecordSet(), new DeltaRecordSet()};

        RecordSetHelper.saveToDeltaRecordSet(gdnDrs,
              drs[0]);
        RecordSetHelper.saveToDeltaRecordSet(stbDtlDrs,
              drs[1]);
        // Optional input sets may be null here, unlike the UID and attribute sets, which are
        // guarded below.
        RecordSetHelper.saveToDeltaRecordSet(stbBxiDrs,
              drs[2]);
        RecordSetHelper.saveToDeltaRecordSet(stbBoxDrs,
              drs[3]);

            if (stbUidDrs != null)
          RecordSetHelper.saveToDeltaRecordSet(stbUidDrs,
          drs[4]);

            if (gdnAttrDrs != null)
                RecordSetHelper.saveToDeltaRecordSet(gdnAttrDrs,
                    drs[5]);

            newSets.value = drs;
        }

        return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMsg);
            // Marks the shared transaction for rollback, so the partial GDN, STB and child rows
            // are not committed.
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean startFetch(Object gdnUkey, HashMap<String, Object> parameter, VariantHolder<Object> prev,
            VariantHolder<String> errorMessage) {
        try {
            // The key must be an Object[] holding the unit id (BigDecimal) then the note number
            // (String); anything else throws a ClassCastException and takes the rollback path below.
            BigDecimal unitId = (BigDecimal) ((Object[]) gdnUkey)[0];
            String gdnNum = (String) ((Object[]) gdnUkey)[1];
            // GENERATE_BOX, GENERATE_CKR, GENERATE_PKN and, when a box note is built, BOX_PROGRESS must
            // all be present; a missing key throws a NullPointerException and the whole fetch rolls
            // back.
            boolean generateBoxNote = BoolStr.getBoolean(parameter.get("GENERATE_BOX").toString());
            boolean generateCheckingReport = BoolStr.getBoolean(parameter.get("GENERATE_CKR").toString());
            boolean generatePickingNote = BoolStr.getBoolean(parameter.get("GENERATE_PKN").toString());
            Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
            NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
            // Conditional update doubles as the state check: it moves the note from CN to FI only if it
            // is still CN, its stock bill is neither suspended nor cancelled, and at least one fetch
            // task (picking, checking, boxing or a collection area) applies. Zero rows means the fetch
            // cannot start.
            namedStatement.prepare(
                    "UPDATE GDN SET PROGRESS = :NEW_PROGRESS, FTCH_ST_TIME = :FTCH_ST_TIME"
                            + "\tWHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS"
                            + " AND EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM"
                            + " AND SUSPENDED = 'F' AND CANCELLED = 'F'"
                            + " AND (GDN.PICK_REQD = 'T' OR GDN.RCK_REQD = 'T' OR (BOX_REQD = 'T' AND BOX_SCHD = 'F' OR CLN_AREA_ID IS NOT NULL)))");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("GDN_NUM", gdnNum);
            namedStatement.setString("PROGRESS", "CN");
            namedStatement.setString("NEW_PROGRESS", "FI");
            namedStatement.setTimestamp("FTCH_ST_TIME", new Timestamp(now.getTime()));
            // Running this update before any other work means a second concurrent start finds PROGRESS
            // already FI and stops here instead of generating documents twice.
            if (namedStatement.executeUpdate() == 0)
                throw new IllogicException(
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_ACTION"),
                                DataModel.getDefault().getCaption("GDN"), gdnNum, DataModel.getDefault().getCaption("FETCH")));
            namedStatement.prepare(
                    "SELECT A.WAREH_ID, A.LOC_ID, A.BXI_ENABLED, A.BOX_REQD, A.BOX_SCHD, B.PICK_REQD, B.RCK_REQD,"
                            + " B.RCV_UNIT_ID, B.RCV_WAREH_ID, A.LOC_ADOPTED, C.CLN_AREA_ADOPTED"
                            + " FROM ((STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)) INNER JOIN WAREH C ON (A.WAREH_ID = C.WAREH_ID)) WHERE A.UNIT_ID"
                            + " = :UNIT_ID AND A.STB_NUM = :STB_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("STB_NUM", gdnNum);
            ResultSet resultSet = namedStatement.executeQuery();
            // The next() result is not checked; the update above already proved a matching STB row
            // exists in this transaction.
            resultSet.next();
            boolean bxiEnabled = BoolStr.getBoolean(resultSet.getString("BXI_ENABLED"));
            boolean boxReqd = BoolStr.getBoolean(resultSet.getString("BOX_REQD"));
            boolean boxSchd = BoolStr.getBoolean(resultSet.getString("BOX_SCHD"));
            boolean pickReqd = BoolStr.getBoolean(resultSet.getString("PICK_REQD"));
            boolean rckReqd = BoolStr.getBoolean(resultSet.getString("RCK_REQD"));
            BigDecimal warehId = resultSet.getBigDecimal("WAREH_ID");
            BigDecimal rcvUnitId = resultSet.getBigDecimal("RCV_UNIT_ID");
            BigDecimal rcvWarehId = resultSet.getBigDecimal("RCV_WAREH_ID");
            BigDecimal locId = resultSet.getBigDecimal("LOC_ID");
            boolean locAdopted = BoolStr.getBoolean(resultSet.getString("LOC_ADOPTED"));
            boolean clnAreaAdopted = BoolStr.getBoolean(resultSet.getString("CLN_AREA_ADOPTED"));
            resultSet.close();

            // Permission is checked against the note's own warehouse, so it can only run after the
            // warehouse has been read.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
                    "GOODS_DELIVERY_NOTE_FETCH", warehId, errorMessage))
                throw new Exception(errorMessage.value);

            if (generatePickingNote && pickReqd) {
                if (!WaiterFactory.getWaiter(PickingNoteHome.class).generateByGdn(unitId, gdnNum, parameter,
                        errorMessage))
                    throw new Exception(errorMessage.value);
            }

            if (generateCheckingReport && rckReqd) {
                if (!WaiterFactory.getWaiter(CheckingReportHome.class).generateByGdn(unitId, gdnNum,
                        parameter, errorMessage))
                    throw new Exception(errorMessage.value);
            }

            // Box notes are generated directly only when box info is enabled; otherwise a note that
            // needs unscheduled boxing goes to the scan table queue. stopFetch undoes both paths under
            // the same boxReqd and !boxSchd test.
            if (generateBoxNote && bxiEnabled && boxReqd && !boxSchd) {
                HashMap<String, Object> boxParameter = new HashMap<String, Object>();
                boxParameter.put("WAREH_ID", warehId);
                boxParameter.put("LOC_ID", locId);
                boxParameter.put("LOC_ADOPTED", BoolStr.getString(locAdopted));
                boxParameter.put("BOX_RSN", "D");
                boxParameter.put("BOX_PROGRESS", parameter.get("BOX_PROGRESS").toString());
                // BOX_RSN "D" and BOX_KIND "AA" are fixed for boxes raised from a delivery note.
                boxParameter.put("BOX_KIND", "AA");

                BoxNoteHome boxNoteHome = WaiterFactory.getWaiter(BoxNoteHome.class);

                // The expected box count is aliased to BOX, the column name generateByRelDoc reads from
                // the key set.
                namedStatement.prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY,"
                        + " EXPD_BOX AS BOX, REMARKS FROM STB_BXI WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                namedStatement.setBigDecimal("UNIT_ID", unitId);
                namedStatement.setString("STB_NUM", gdnNum);

                RecordSet boxKey = new RecordSet();
                RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), boxKey);

                if (!boxNoteHome.generateByRelDoc("GDN", unitId, gdnNum, boxParameter, boxKey, errorMessage))
                    throw new Exception(errorMessage.value);
            } else if (boxReqd && !boxSchd) {
                VariantHolder waitForActive = new VariantHolder();
                if (!WaiterFactory.getWaiter(ScanTableQueueHome.class).queue(warehId, "GDN", unitId,
                        gdnNum, rcvUnitId, rcvWarehId, waitForActive, errorMessage))
                    throw new Exception(errorMessage.value);
            }

            namedStatement.prepare("SELECT COUNT(*) AS CNT FROM STB_DOC A" + " WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("STB_NUM", gdnNum);
            resultSet = namedStatement.executeQuery();

            boolean exist = false;

            // A collection area is taken only when the stock bill has related source documents and the
            // warehouse uses collection areas.
            if (resultSet.next() && resultSet.getInt("CNT") > 0)
                exist = true;

            resultSet.close();

            if (exist && clnAreaAdopted) {
                CollectionAreaHome collectionAreaHome = WaiterFactory.getWaiter(CollectionAreaHome.class);

                VariantHolder clnAreaId = new VariantHolder();
                if (!collectionAreaHome.find(warehId, null, clnAreaId, errorMessage))
                    throw new Exception(errorMessage.value);

                RecordSet relDocKey = new RecordSet();
                namedStatement.prepare(
                        "SELECT SRC_DOC_TYPE AS DOC_TYPE, SRC_DOC_UNIT_ID AS DOC_UNIT_ID, SRC_DOC_NUM AS DOC_NUM FROM STB_DOC"
                                + " WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                namedStatement.setBigDecimal("UNIT_ID", unitId);
                namedStatement.setString("STB_NUM", gdnNum);
                RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), relDocKey);

                // The held area is recorded on STB so stopFetch can find it again and release it.
                if (!collectionAreaHome.hold((BigDecimal) clnAreaId.value, "GDN", unitId, gdnNum, relDocKey, errorMessage))
                    throw new Exception(errorMessage.value);

                namedStatement.prepare(
                        "UPDATE STB SET CLN_AREA_ID = :CLN_AREA_ID WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                namedStatement.setBigDecimal("CLN_AREA_ID", (BigDecimal) clnAreaId.value);
                namedStatement.setBigDecimal("UNIT_ID", unitId);
                namedStatement.setString("STB_NUM", gdnNum);
                namedStatement.executeUpdate();
            }

            namedStatement.close();

            // When prev is null the caller does not want the refreshed note, and success is returned
            // without reloading it.
            return prev == null ? true
                    : WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class).get(gdnUkey, prev, errorMessage);
        } catch (Exception ex) {
            // Every failure, including a false result from a called service, ends here; the transaction
            // is marked for rollback so partly generated documents are discarded with it.
            ExceptionFormat.format(ex, errorMessage);
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean stopFetch(Object gdnUkey, VariantHolder<Object> prev, VariantHolder<String> errorMessage) {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) gdnUkey)[0];
            String gdnNum = (String) ((Object[]) gdnUkey)[1];
            NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
            // No-op update: locks the note and checks that it is still in fetching progress
            namedStatement.prepare(
                    "UPDATE GDN SET PROGRESS = PROGRESS"
                            + "\tWHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS"
                            + " AND EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM"
                            + " AND SUSPENDED = 'F' AND CANCELLED = 'F')");
            // The key's first element must be the unit id (BigDecimal) and the second the note number
            // (String); any other shape fails the cast and ends in the catch, which rolls back.
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("GDN_NUM", gdnNum);
            namedStatement.setString("PROGRESS", "FI");
            if (namedStatement.executeUpdate() == 0)
                throw new IllogicException(
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_ACTION"),
                                DataModel.getDefault().getCaption("GDN"), gdnNum, DataModel.getDefault().getCaption("FETCH")));
            // Collection area and box flags are read from the stored bill, not from parameters, so undo
            // matches what startFetch actually did.
            namedStatement.prepare(
                    "SELECT A.WAREH_ID, A.BXI_ENABLED, A.BOX_REQD, A.BOX_SCHD, A.LOC_ID, B.LOC_ADOPTED, B.AST_ADOPTED, B.BST_ADOPTED,"
                            + " C.PICK_REQD, C.RCK_REQD, A.CLN_AREA_ID"
                            + " FROM ((STB A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) INNER JOIN GDN C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.GDN_NUM))"
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("STB_NUM", gdnNum);
            ResultSet resultSet = namedStatement.executeQuery();
            // The lock update above guarantees this row exists, so next() is not checked.
            resultSet.next();
            BigDecimal warehId = resultSet.getBigDecimal("WAREH_ID");
            boolean pickReqd = BoolStr.getBoolean(resultSet.getString("PICK_REQD"));
            boolean rckReqd = BoolStr.getBoolean(resultSet.getString("RCK_REQD"));
            boolean boxSchd = BoolStr.getBoolean(resultSet.getString("BOX_SCHD"));
            boolean boxReqd = BoolStr.getBoolean(resultSet.getString("BOX_REQD"));
            BigDecimal clnAreaId = resultSet.getBigDecimal("CLN_AREA_ID");
            resultSet.close();
            namedStatement.close();

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
                    "GOODS_DELIVERY_NOTE_UNFETCH", warehId, errorMessage))
                throw new Exception(errorMessage.value);

            // Picking notes and checking reports are cleared whenever the note requires them, whether or
            // not startFetch was asked to generate them.
            if (pickReqd) {
                if (!WaiterFactory.getWaiter(PickingNoteHome.class).clearByGdn(unitId, gdnNum, errorMessage))
                    throw new Exception(errorMessage.value);
            }

            if (rckReqd) {
                if (!WaiterFactory.getWaiter(CheckingReportHome.class).clearByGdn(unitId, gdnNum, errorMessage))
                    throw new Exception(errorMessage.value);
            }

            if (boxReqd && !boxSchd) {
                // Both the direct box note and any scan queue entry are cleared, since startFetch may have
                // created either one.
                if (!WaiterFactory.getWaiter(BoxNoteHome.class).clearByRelDoc("GDN", unitId, gdnNum, null,
                        errorMessage))
                    throw new Exception(errorMessage.value);
                if (!WaiterFactory.getWaiter(ScanTableQueueHome.class).dequeue(warehId, "GDN", unitId,
                        gdnNum, errorMessage))
                    throw new Exception(errorMessage.value);
            }

            // The FI to CN move comes after all generated documents are cleared, so a failure in any
            // clear step leaves the note in FI once the rollback runs.
            namedStatement.prepare(
                    "UPDATE GDN SET PROGRESS = :NEW_PROGRESS"
                            + "\tWHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS"
                            + " AND EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM"
                            + " AND SUSPENDED = 'F' AND CANCELLED = 'F')");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("GDN_NUM", gdnNum);
            namedStatement.setString("PROGRESS", "FI");
            namedStatement.setString("NEW_PROGRESS", "CN");
            if (namedStatement.executeUpdate() == 0)
                throw new IllogicException(
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_ACTION"),
                                DataModel.getDefault().getCaption("GDN"), gdnNum, DataModel.getDefault().getCaption("FETCH")));

            // A null area id means startFetch held none, so there is nothing to release.
            if (clnAreaId != null) {
                CollectionAreaHome collectionAreaHome = WaiterFactory.getWaiter(CollectionAreaHome.class);
                if (!collectionAreaHome.release(clnAreaId, errorMessage))
                    throw new Exception(errorMessage.value);
                namedStatement
                        .prepare("UPDATE STB SET CLN_AREA_ID = NULL WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM");
                namedStatement.setBigDecimal("UNIT_ID", unitId);
                namedStatement.setString("STB_NUM", gdnNum);
                namedStatement.executeUpdate();
            }

            namedStatement.close();

            Object[] audit = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), gdnNum };
            WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId, "GOODS_DELIVERY_NOTE_UNFETCH", audit);

            // Extension hooks registered under this method name run last, after the audit record, and
            // inside the same transaction.
            WedgeManager.run(GoodsDeliveryNoteWaiter.class.getName() + ".stopFetch", gdnUkey);

            return prev == null ? true
                    : WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class).get(gdnUkey, prev, errorMessage);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorMessage);
            TxUnit.setRollback();
            return false;
        }
    }

    // Reverses the fetch step of a note, undoing the related stock location,
    // picking, checking, box and collection-area work.
    public boolean reverseFetch(Object arg, VariantHolder<Object> new_arg,
                               VariantHolder<String> return_desc) {
    	try {
            Object[] params_arg = (Object[]) arg;
            BigDecimal gdn_UNIT_ID = (BigDecimal) params_arg[0];
            String gdn_GDN_NUM = (String) params_arg[1];
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // The update is also the state check: it only matches a note still at progress "FD"
            // whose STB row is neither suspended nor cancelled, and it moves it to "FI" while
            // clearing the fetcher and fetch finish time. Doing this first means a second
            // concurrent reverse finds zero rows and fails before any related work is undone.
            stmt.prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS, FTCHR_ID = NULL, " +
                         "FTCH_FIN_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND " +
                         "PROGRESS = :PROGRESS AND EXISTS(" +
                         "SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND " +
                         "STB_NUM = GDN.GDN_NUM AND " +
                         "SUSPENDED = 'F' AND " +
                         "CANCELLED = 'F')");
            stmt.setBigDecimal("UNIT_ID", gdn_UNIT_ID);
            stmt.setString("GDN_NUM", gdn_GDN_NUM);
            stmt.setString("PROGRESS", "FD");
            stmt.setString("NEW_PROGRESS", "FI");

            // Zero rows means the note is missing, not at "FD", or its STB row is suspended or
            // cancelled. All of these are reported with the same "cannot reverse" message.
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format
                                           (DataModel.getDefault().getSentence(
                                                   "MSG_DOC_CAN_NOT_REVERSE_ACTION"),
                                            DataModel.getDefault().getCaption(
                                                    "GDN"), gdn_GDN_NUM,
                                            DataModel.getDefault().getCaption(
                                                    "FETCH")));
            }

            stmt.prepare("SELECT A.WAREH_ID, A.BXI_ENABLED, A.BOX_REQD, A.BOX_SCHD, A.LOC_ID, " +
                         "B.LOC_ADOPTED, B.AST_ADOPTED, B.BST_ADOPTED, " +
                         "C.PICK_REQD, C.RCK_REQD, C.RCV_UNIT_ID, C.RCV_WAREH_ID, " +
                         "A.CLN_AREA_ID FROM ((STB A " +
                         "INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) " +
                         "INNER JOIN GDN C ON (A.UNIT_ID = C.UNIT_ID AND " +
                         "A.STB_NUM = C.GDN_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND " +
                         "A.STB_NUM = :STB_NUM");
            stmt.setBigDecimal("UNIT_ID", gdn_UNIT_ID);
            stmt.setString("STB_NUM", gdn_GDN_NUM);

            ResultSet rs = stmt.executeQuery();

            // The result of next() is not checked. The update above only succeeded if a matching
            // STB row exists, but the GDN and WAREH joins must also match for this row to be
            // readable.
            rs.next();

            BigDecimal stb_WAREH_ID = rs.getBigDecimal("WAREH_ID");
            BigDecimal gdn_RCV_UNIT_ID = rs.getBigDecimal("RCV_UNIT_ID");
            BigDecimal gdn_RCV_WAREH_ID = rs.getBigDecimal("RCV_WAREH_ID");
            boolean gdn_PICK_REQD = BoolStr.getBoolean(rs.getString("PICK_REQD"));
            boolean stb_BOX_SCHD = BoolStr.getBoolean(rs.getString("BOX_SCHD"));
            boolean gdn_RCK_REQD = BoolStr.getBoolean(rs.getString("RCK_REQD"));
            boolean stb_BOX_REQD = BoolStr.getBoolean(rs.getString("BOX_REQD"));
            boolean stb_BXI_ENABLED = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            boolean waereh_LOC_ADOPTED = BoolStr.getBoolean(rs.getString(
                    "LOC_ADOPTED"));
            BigDecimal stb_CLN_AREA_ID = rs.getBigDecimal("CLN_AREA_ID");

            rs.close();

            // Permission is checked against the STB warehouse, so it can only run after the query.
            // The progress update already made is undone by the rollback in the catch block if
            // validation fails.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null,
                         "GOODS_DELIVERY_NOTE_UNFETCH",
                         stb_WAREH_ID, return_desc)) {
                throw new Exception(return_desc.value);
            }

            // Pending location registrations filed under "CM"/"GDN" for this note are released in
            // boxed, assorted and plain stock, in that order. Any failure aborts the whole
            // reversal.
            if (waereh_LOC_ADOPTED) {
                if (!WaiterFactory.getWaiter(BoxedStockHome.class).
                    deregisterLocationPending(stb_WAREH_ID,
                                              "CM", "GDN",
                                              gdn_UNIT_ID, gdn_GDN_NUM,
                                              return_desc)) {
                    throw new Exception(return_desc.value);
                }

                if (!WaiterFactory.getWaiter(AssortedStockHome.class).
                    deregisterLocationPending(stb_WAREH_ID,
                                              "CM", "GDN",
                                              gdn_UNIT_ID, gdn_GDN_NUM,
                                              return_desc)) {
                    throw new Exception(return_desc.value);
                }

                if (!WaiterFactory.getWaiter(StockHome.class).
                    deregisterLocationPending(stb_WAREH_ID,
                                              "CM", "GDN",
                                              gdn_UNIT_ID, gdn_GDN_NUM,
                                              return_desc)) {
                    throw new Exception(return_desc.value);
                }
            }

            if (gdn_PICK_REQD) {
                if (!WaiterFactory.getWaiter(PickingNoteHome.class).
                    reverseExecuteByGdn(gdn_UNIT_ID, gdn_GDN_NUM,
                                        return_desc)) {
                    throw new Exception(return_desc.value);
                }
            }

            if (gdn_RCK_REQD) {
                if (!WaiterFactory.getWaiter(CheckingReportHome.class).
                    reverseExecuteByGdn( gdn_UNIT_ID, gdn_GDN_NUM, return_desc)) {
                    throw new Exception(return_desc.value);
                }
            }

            // Box rows are removed only when boxing was not scheduled. Scheduled boxes are kept as
            // they are.
            if (!stb_BOX_SCHD) {
                stmt.prepare(
                        "DELETE FROM STB_BOX WHERE UNIT_ID = :UNIT_ID AND " +
                        "STB_NUM = :STB_NUM");
                stmt.setBigDecimal("UNIT_ID", gdn_UNIT_ID);
                stmt.setString("STB_NUM", gdn_GDN_NUM);
                stmt.executeUpdate();
            }

            // Box item rows are removed only when item-level boxing is off and boxing was not
            // scheduled. With item-level boxing on, they survive the reversal.
            if (!stb_BXI_ENABLED && !stb_BOX_SCHD) {
                stmt.prepare(
                        "DELETE FROM STB_BXI WHERE UNIT_ID = :UNIT_ID AND " +
                        "STB_NUM = :STB_NUM");
                stmt.setBigDecimal("UNIT_ID", gdn_UNIT_ID);
                stmt.setString("STB_NUM", gdn_GDN_NUM);
                stmt.executeUpdate();
            }

            // A note that requires boxing but has no schedule is queued again on the scan table
            // for its warehouse and receiver. The new queue id is not used here.
            if (stb_BOX_REQD && !stb_BOX_SCHD) {
                VariantHolder new_SQ_ID = new VariantHolder();

                if (!WaiterFactory.getWaiter(
                        ScanTableQueueHome.class).queue(stb_WAREH_ID,
                        "GDN", gdn_UNIT_ID, gdn_GDN_NUM,
                        gdn_RCV_UNIT_ID, gdn_RCV_WAREH_ID, new_SQ_ID,
                        return_desc)) {
                    throw new Exception(return_desc.value);
                }
            }
            
            // When the STB names a collection area, the note and its source documents (STB_DOC,
            // renamed to DOC_* columns) are put back on hold there. An empty document set is still
            // passed on.
            if (stb_CLN_AREA_ID != null) {
                CollectionAreaHome home = WaiterFactory.getWaiter(CollectionAreaHome.class);
                RecordSet rs2 = new RecordSet();
                stmt.prepare(
                        "SELECT SRC_DOC_TYPE AS DOC_TYPE, SRC_DOC_UNIT_ID AS DOC_UNIT_ID, SRC_DOC_NUM AS DOC_NUM " +
                        "FROM STB_DOC WHERE UNIT_ID = :UNIT_ID AND " +
                        "STB_NUM = :STB_NUM");
                stmt.setBigDecimal("UNIT_ID", gdn_UNIT_ID);
                stmt.setString("STB_NUM", gdn_GDN_NUM);
                RecordSetHelper
                        .loadFromResultSet(stmt.executeQuery(), rs2);
                if (!home.hold(stb_CLN_AREA_ID,
                		"GDN", gdn_UNIT_ID,
                        gdn_GDN_NUM, rs2,
                         return_desc)) {
                    throw new Exception(return_desc.value);
                }
            }

            stmt.close();

            // Extension hooks registered under this method name run only after every step above
            // has succeeded, inside the same transaction.
            WedgeManager.run(GoodsDeliveryNoteWaiter.class.getName() +
                             ".reverseFetch", arg);

            // If the caller gives no holder, the method just reports success. Otherwise it reloads
            // the note through the home interface so the caller sees its post-reversal state.
            return (new_arg == null) ? true :
                   WaiterFactory.getWaiter(
                           GoodsDeliveryNoteHome.class).
                   get(
                           arg, new_arg, return_desc);
        } catch (Exception ex) {
            // Every failure, including the messages returned by the called services, ends here.
            // The error goes into return_desc and the whole transaction is marked for rollback, so
            // partial undo steps do not persist.
            ExceptionFormat.format(ex, return_desc);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * 按商品、款式和箱三个层面汇总送货单的备货、挑货、复核与装箱数量。
     * hasData 表示是否查到记录，valid 表示是否允许提取。
     */
    public boolean validateFetch(
            Object input, VariantHolder<Boolean> hasData, VariantHolder<Boolean> valid,
            VariantHolder<Object> recordSets, VariantHolder<String> errorHolder) {

        try {
            // input must be an Object[] holding the unit id as a BigDecimal at index 0 and the
            // stocking-note number as a String at index 1. Any other shape throws, and the catch
            // below reports it as a failure.
            BigDecimal unitId = (BigDecimal)((Object[])input)[0];
            String stbNum     = (String)    ((Object[])input)[1];
			
            // recordSets.value must be a RecordSet[] of at least three slots, in the order
            // product, product class, box. Any slot may be null. A null slot only suppresses
            // loading of that level; it does not skip its query.
            RecordSet prodSet  = ((RecordSet[])recordSets.value)[0];
            RecordSet prodClsSet = ((RecordSet[])recordSets.value)[1];
            RecordSet boxSet   = ((RecordSet[])recordSets.value)[2];
			
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare(
                "SELECT A.WAREH_ID, " +
                    "A.BXI_ENABLED, A.BOX_REQD, A.BOX_SCHD, " +
                    "C.PICK_REQD, C.RCK_REQD " +
                "FROM ((STB A " +
                "INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) " +
                "INNER JOIN GDN C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.GDN_NUM))" +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM"
            );

            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("STB_NUM", stbNum);
			
            ResultSet rs = statement.executeQuery();
			
            // Only the first row is read. The flags below decide which quantity sources are
            // unioned into the three queries that follow.
            rs.next();
			
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
			
            boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            boolean pickReqd   = BoolStr.getBoolean(rs.getString("PICK_REQD"));
            boolean rckReqd    = BoolStr.getBoolean(rs.getString("RCK_REQD"));
            boolean boxReqd    = BoolStr.getBoolean(rs.getString("BOX_REQD"));
            boolean boxSchd    = BoolStr.getBoolean(rs.getString("BOX_SCHD"));
			
            rs.close();

            // These are the defaults before any query. hasData becomes true if any of the three
            // levels returns a row.
            hasData.value = false;
            valid.value = true;
			
            //通过系统参数判断箱号提货单是否能直接导入箱
            SysParameterHome sysParam = WaiterFactory.getWaiter(SysParameterHome.class);
            /* 如果允许直接导入箱且送货单未排过箱，
             * 则在没有备货明细时不要求装箱
             * */
            if (BoolStr.getBoolean(sysParam.getValue("BOX_UP_DIRECTLY_ALLOWED")) &&
                    !boxSchd){
                // The count joins to GDN, so a stocking note with detail lines but no matching
                // delivery note also counts as zero.
                statement.prepare(
                "SELECT COUNT(*) AS CNT FROM STB_DTL A " +
                " INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM) " +
                " WHERE B.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM "
                );
				
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setString("STB_NUM", stbNum);
				
                rs = statement.executeQuery();
                // An empty result and a zero count are treated the same. With no stocking detail,
                // boxing stops being required, and both the box unions and the box checks below
                // drop out.
                if (!rs.next() || rs.getInt("CNT") == 0)  boxReqd = false;
                rs.close();
            }

            // havingStmt collects one condition per required step. The first condition gets
            // "HAVING " and later ones get "OR ", so a row survives when any required quantity
            // differs from the expected quantity. For example, with DELIV_QTY 10 and PICK_QTY 8
            // the row is kept. If no step is required, the string stays empty and every product
            // row is returned.
            String havingStmt = "";
            String prodQueryStmt = 
                "SELECT A1.PROD_ID, B.PROD_CODE, C.PROD_NAME, B.COLOR_ID, B.EDITION, B.SPEC_ID, " +
                    "A1.DELIV_QTY, A1.PICK_QTY, A1.RCK_QTY, A1.ABX_QTY, A1.BOX_QTY, " +
                    "D.STK_ON_HAND " +
                "FROM $@ACCESS@(((" +
                "$ (SELECT A.PROD_ID, SUM(A.QTY) AS DELIV_QTY, SUM(A.PICK_QTY) AS PICK_QTY, " +
                    "SUM(A.RCK_QTY) AS RCK_QTY, SUM(A.ABX_QTY) AS ABX_QTY, SUM(A.BOX_QTY) AS BOX_QTY " +
                "FROM (" +
                "SELECT B.PROD_ID, B.EXPD_QTY AS QTY, 0 AS PICK_QTY, 0 AS RCK_QTY, 0 AS ABX_QTY, 0 AS BOX_QTY " +
                "FROM (STB A INNER JOIN STB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) " +
                "WHERE A.UNIT_ID = " +
                    unitId + " AND A.STB_NUM = :STB_NUM ";

            if (pickReqd) {
                prodQueryStmt = prodQueryStmt + 
                    "UNION ALL " +
                    "SELECT B.PROD_ID, 0 AS QTY, SUM(B.ACT_QTY) AS PICK_QTY, 0 AS RCK_QTY, 0 AS ABX_QTY, 0 AS BOX_QTY " +
                    "FROM (PKN A INNER JOIN PKN_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM)) " +
                    "WHERE A.UNIT_ID = " +
                        unitId + " AND A.GDN_NUM = :STB_NUM " +
                    "GROUP BY B.PROD_ID ";
                // Each union branch fills only its own column and puts 0 in the rest. The outer
                // SUM per PROD_ID therefore lines the sources up side by side. For example,
                // expected 10 plus picked 8 gives the row (10, 8, 0, 0, 0).
                havingStmt += (havingStmt.length() > 0 ? "OR " : "HAVING ") + "SUM(A.QTY) <> SUM(A.PICK_QTY) ";
            }

            if (rckReqd) {
                prodQueryStmt = prodQueryStmt + 
                    "UNION ALL " +
                    "SELECT B.PROD_ID, 0 AS QTY, 0 AS PICK_QTY, SUM(B.QTY) AS RCK_QTY, 0 AS ABX_QTY, 0 AS BOX_QTY " +
                    "FROM (CKR A INNER JOIN CKR_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.CKR_NUM = B.CKR_NUM)) " +
                    "WHERE A.UNIT_ID = " +
                        unitId + " AND A.GDN_NUM = :STB_NUM " +
                    "GROUP BY B.PROD_ID ";
                havingStmt += (havingStmt.length() > 0 ? "OR " : "HAVING ") + "SUM(A.QTY) <> SUM(A.RCK_QTY) ";
            }

            if (boxReqd) {
                prodQueryStmt = prodQueryStmt + 
                    "UNION ALL " +
                    "SELECT D.PROD_ID, 0 AS QTY, 0 AS PICK_QTY, 0 AS RCK_QTY, SUM(D.QTY) AS ABX_QTY, 0 AS BOX_QTY " +
                    "FROM (((PKN A INNER JOIN PKN_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM)) " +
                    "INNER JOIN BOX C ON (B.BOX_CODE = C.BOX_CODE)) " +
                    "INNER JOIN BOX_DTL D ON (C.BOX_CODE = D.BOX_CODE)) " +
                    "WHERE A.UNIT_ID = " +
                        unitId + " AND A.GDN_NUM = :STB_NUM " +
                    "GROUP BY D.PROD_ID " +
                    "UNION ALL " +
                    "SELECT B.PROD_ID, 0 AS QTY, 0 AS PICK_QTY, " +
                    "0 AS RCK_QTY, 0 AS ABX_QTY, SUM(B.QTY) AS BOX_QTY " +
                    "FROM (BXN A INNER JOIN BOX_DTL B " +
                    "ON (A.BOX_CODE = B.BOX_CODE)) " +
                    "WHERE A.REL_DOC_TYPE = '" + "GDN" + "' " +
                    "AND A.REL_DOC_UNIT_ID = " + unitId + " " +
                    "AND A.REL_DOC_NUM = :STB_NUM " +
                    "AND A.CANCELLED = '" + "F" + "' " +
                    "GROUP BY B.PROD_ID ";
                // The boxed quantity has two sources: boxes attached through picking notes (ABX)
                // and box notes tied to this delivery that are not cancelled (BOX). Their sum is
                // compared with the expected quantity, so 6 + 4 against 10 filters the row out.
                havingStmt += (havingStmt.length() > 0 ? "OR " : "HAVING ") + "SUM(A.QTY) <> SUM(A.ABX_QTY) + SUM(A.BOX_QTY) ";
            }
				
            // The closing text must match the opening parentheses and markers built into
            // prodQueryStmt above. Adding a join means adding both halves.
            prodQueryStmt = prodQueryStmt +
	
                ") A GROUP BY A.PROD_ID " + 
                havingStmt + 
                " )A1 " +
                "LEFT OUTER JOIN PRODUCT B ON (A1.PROD_ID = B.PROD_ID)$@ACCESS@)$ " +
                "LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)$@ACCESS@)$ " +
                "LEFT OUTER JOIN WAREH_STK D ON (D.WAREH_ID = " + warehId + " AND A1.PROD_ID = D.PROD_ID)$@ACCESS@)$ ";
			
            // The extender works on the finished statement, so ORDER BY is appended only after it
            // runs.
            prodQueryStmt = 
                DocProductClassSQLExtender.extend(
                        DocProductClassSQLExtender.getFormula("GDN"),
                        prodQueryStmt,
                        "C;B"
                );
			
            statement.prepare(prodQueryStmt + "ORDER BY B.PROD_CODE");
            statement.setString("STB_NUM", stbNum);
			
            rs = statement.executeQuery();
			
            // With no target set, only the existence of a row matters, so the result set is closed
            // without loading.
            if(prodSet != null) {
                RecordSetHelper.loadFromResultSet(rs, prodSet);
                hasData.value = (boolean)hasData.value || prodSet.recordCount() > 0;
            } else {
                hasData.value = (boolean)hasData.value || rs.next();
                rs.close();
            }
			
            // The same having scheme applies at product-class level, counted in boxes and grouped
            // by class, colour, edition and EGN_STR.
            havingStmt = "";
            String prodClsQueryStmt = 
                "SELECT A1.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, " +
                    "A1.COLOR_ID, A1.EDITION, A1.EGN_STR, " +
                    "A1.SAT_ID, E.SAT_NUM, " +
                    "A1.UNIT_QTY, A1.DELIV_BOX, A1.PICK_BOX, A1.RCK_BOX, A1.ABX_BOX, A1.BOX_BOX, " +
                    "D.STK_ON_HAND " +
                "FROM $@ACCESS@((($ " +
                "(SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, MIN(A.SAT_ID) AS SAT_ID, MIN(A.UNIT_QTY) AS UNIT_QTY, " +
                    "SUM(A.BOX) AS DELIV_BOX, SUM(A.PICK_BOX) AS PICK_BOX, SUM(A.RCK_BOX) AS RCK_BOX, " +
                    "SUM(A.ABX_BOX) AS ABX_BOX, SUM(A.BOX_BOX) AS BOX_BOX " +
                "FROM (" +
                "SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY, " +
                    "B.EXPD_BOX AS BOX, 0 AS PICK_BOX, 0 AS RCK_BOX, 0 AS ABX_BOX, 0 AS BOX_BOX " +
                "FROM (STB A INNER JOIN STB_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) " +
                "WHERE A.UNIT_ID = " +
                    unitId + " AND A.STB_NUM = :STB_NUM ";

            if (pickReqd) {
                prodClsQueryStmt = prodClsQueryStmt +
                    "UNION ALL " +
                    "SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY, " +
                        "0 AS BOX, SUM(B.ACT_BOX) AS PICK_BOX, 0 AS RCK_BOX, 0 AS ABX_BOX, 0 AS BOX_BOX " +
                    "FROM (PKN A INNER JOIN PKN_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM)) " +
                    "WHERE A.UNIT_ID = " +
                        unitId + " AND A.GDN_NUM = :STB_NUM " +
                    "GROUP BY B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY " ;
                havingStmt += (havingStmt.length() > 0 ? "OR " : "HAVING ") + "SUM(A.BOX) <> SUM(A.PICK_BOX) ";
            }

            if (rckReqd) {
                prodClsQueryStmt = prodClsQueryStmt +
                    "UNION ALL " +
                    "SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY, " +
                        "0 AS BOX, 0 AS PICK_BOX, SUM(B.BOX) AS RCK_BOX, 0 AS ABX_BOX, 0 AS BOX_BOX " +
                    "FROM (CKR A INNER JOIN CKR_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.CKR_NUM = B.CKR_NUM)) " +
                    "WHERE A.UNIT_ID = " +
                        unitId + " AND A.GDN_NUM = :STB_NUM " +
                    "GROUP BY B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY " ;
                havingStmt += (havingStmt.length() > 0 ? "OR " : "HAVING ") + "SUM(A.BOX) <> SUM(A.RCK_BOX) ";
            }

            // Box-level sources for classes apply only when the stocking note itself has BXI
            // enabled. Each box with BXI enabled counts as one box through SUM(1).
            if (boxReqd && bxiEnabled) {
                prodClsQueryStmt = prodClsQueryStmt +
                    "UNION ALL " +
                    "SELECT C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, C.TTL_QTY AS UNIT_QTY, " +
                        "0 AS BOX, 0 AS PICK_BOX, 0 AS RCK_BOX, SUM(1) AS ABX_BOX, 0 AS BOX_BOX " +
                    "FROM ((PKN A INNER JOIN PKN_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM)) " +
                    "INNER JOIN BOX C ON (B.BOX_CODE = C.BOX_CODE)) " +
                    "WHERE A.UNIT_ID = " +
                        unitId + " AND A.GDN_NUM = :STB_NUM " +
                        "AND C.BXI_ENABLED = '" + "T" + "' " +
                    "GROUP BY C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, C.TTL_QTY " +
                    "UNION ALL " +
                    "SELECT B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.TTL_QTY AS UNIT_QTY, " +
                        "0 AS BOX, 0 AS PICK_BOX, 0 AS RCK_BOX, 0 AS ABX_BOX, SUM(1) AS BOX_BOX " +
                        "FROM (BXN A " +
                        "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE))" +
                        "WHERE A.REL_DOC_TYPE = '" + "GDN" + "' " +
                        "AND A.REL_DOC_UNIT_ID = " + unitId + " " +
                        "AND A.REL_DOC_NUM = :STB_NUM " +
                        "AND B.BXI_ENABLED = '" + "T" + "' " +
                        "AND A.CANCELLED = '" + "F" + "' " + 
                        "GROUP BY B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.TTL_QTY " ;
                havingStmt += (havingStmt.length() > 0 ? "OR " : "HAVING ") + "SUM(A.BOX) <> SUM(A.ABX_BOX) + SUM(A.BOX_BOX) ";
            }
				
            prodClsQueryStmt = prodClsQueryStmt +
                ") A GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR " + havingStmt + " )A1 " +
                "LEFT OUTER JOIN PROD_CLS B ON (A1.PROD_CLS_ID = B.PROD_CLS_ID)$@ACCESS@)$ " +
                "LEFT OUTER JOIN SAT E ON (A1.SAT_ID = E.SAT_ID)$@ACCESS@)$ " +
                "LEFT OUTER JOIN WAREH_AST D ON (D.WAREH_ID = " +
                warehId + " AND A1.PROD_CLS_ID = D.PROD_CLS_ID AND A1.COLOR_ID = D.COLOR_ID " +
                "AND A1.EDITION = D.EDITION AND A1.EGN_STR = D.EGN_STR)$@ACCESS@)$ ";
			
            prodClsQueryStmt = 
                DocProductClassSQLExtender.extend(
                        DocProductClassSQLExtender.getFormula("GDN"),
                        prodClsQueryStmt,
                        "B"
                );
		
            statement.prepare(prodClsQueryStmt + "ORDER BY B.PROD_CLS_CODE, A1.COLOR_ID, A1.EDITION, A1.EGN_STR");
            statement.setString("STB_NUM", stbNum);
		
            rs = statement.executeQuery();
			
            if(prodClsSet != null) {
                RecordSetHelper.loadFromResultSet(rs, prodClsSet);
                hasData.value = (boolean)hasData.value || prodClsSet.recordCount() > 0;
            } else {
                hasData.value = (boolean)hasData.value || rs.next();
                rs.close();
            }
			
            havingStmt = "";
            String boxQueryStmt =
                "SELECT A1.BOX_CODE, B.UNIT_ID, B.BXN_NUM, " +
                    "A1.DELIV_BOX, A1.PICK_BOX, A1.RCK_BOX, A1.ABX_BOX, A1.BOX_BOX, " +
                    "D.STK_ON_HAND " +
                "FROM $@ACCESS@((" +
                "$ (SELECT A.BOX_CODE, SUM(A.BOX) AS DELIV_BOX, SUM(A.PICK_BOX) AS PICK_BOX, SUM(A.RCK_BOX) AS RCK_BOX, " +
                    "SUM(A.ABX_BOX) AS ABX_BOX, SUM(A.BOX_BOX) AS BOX_BOX " +
                "FROM (" +
                "SELECT B.BOX_CODE, B.EXPD_BOX AS BOX, 0 AS PICK_BOX, 0 AS RCK_BOX, 0 AS ABX_BOX, 0 AS BOX_BOX " +
                "FROM (STB A INNER JOIN STB_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.STB_NUM)) " +
                "WHERE A.UNIT_ID = " +
                    unitId + " AND A.STB_NUM = :STB_NUM ";

            if (pickReqd) {
                boxQueryStmt = boxQueryStmt +
                    "UNION ALL " +
                    "SELECT B.BOX_CODE, 0 AS BOX, B.ACT_BOX AS PICK_BOX, 0 AS RCK_BOX, 0 AS ABX_BOX, 0 AS BOX_BOX " +
                    "FROM (PKN A INNER JOIN PKN_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM)) " +
                    "WHERE A.UNIT_ID = " +
                        unitId + " AND A.GDN_NUM = :STB_NUM ";
                // This level does not use SUM per source before the union. Each picking-box row
                // contributes its ACT_BOX, and each checked box contributes 1.
                havingStmt += (havingStmt.length() > 0 ? "OR " : "HAVING ") + "SUM(A.BOX) <> SUM(A.PICK_BOX) ";
            }

            if (rckReqd) {
                boxQueryStmt = boxQueryStmt +
                    "UNION ALL " +
                    "SELECT B.BOX_CODE, 0 AS BOX, 0 AS PICK_BOX, 1 AS RCK_BOX, 0 AS ABX_BOX, 0 AS BOX_BOX " +
                    "FROM (CKR A INNER JOIN CKR_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.CKR_NUM = B.CKR_NUM)) " +
                    "WHERE A.UNIT_ID = " +
                        unitId + " AND A.GDN_NUM = :STB_NUM ";
                // Check is compared with boxes recorded by box notes, not with the expected boxes.
                havingStmt += (havingStmt.length() > 0 ? "OR " : "HAVING ") + "SUM(A.BOX_BOX) <> SUM(A.RCK_BOX) ";
            }

			
            // The BOX_BOX branch also serves the check comparison above, so it is included when
            // checking is required even if no box schedule exists.
            if (boxReqd && (rckReqd || boxSchd)) {
                boxQueryStmt = boxQueryStmt +
                    "UNION ALL " +
                    "SELECT A.BOX_CODE, 0 AS BOX, 0 AS PICK_BOX, 0 AS RCK_BOX, 0 AS ABX_BOX, 1 AS BOX_BOX " +
                    "FROM BXN A WHERE A.REL_DOC_TYPE = 'GDN' " +
                        "AND A.REL_DOC_UNIT_ID = " + unitId + " " +
                        "AND A.REL_DOC_NUM = :STB_NUM " +
                        "AND A.CANCELLED = '" + "F" + "' ";
                if (boxSchd) {
                    boxQueryStmt = boxQueryStmt +
                        "UNION ALL " +
                        "SELECT B.BOX_CODE, 0 AS BOX, 0 AS PICK_BOX, 0 AS RCK_BOX, B.ACT_BOX AS ABX_BOX, 0 AS BOX_BOX " +
                        "FROM (PKN A INNER JOIN PKN_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.PKN_NUM = B.PKN_NUM)) " +
                        "WHERE A.UNIT_ID = " +
                            unitId + " AND A.GDN_NUM = :STB_NUM ";
                    havingStmt += (havingStmt.length() > 0 ? "OR " : "HAVING ") + "SUM(A.BOX) <> SUM(A.ABX_BOX) + SUM(A.BOX_BOX) ";
                }
            }

            statement.prepare(boxQueryStmt + ") A GROUP BY A.BOX_CODE " + 
                havingStmt + 
                ") A1 " +
                "LEFT OUTER JOIN BXN B ON (A1.BOX_CODE = B.BOX_CODE)$@ACCESS@)$ " +
                "LEFT OUTER JOIN WAREH_BST D ON (D.WAREH_ID = " +
                    warehId + " AND A1.BOX_CODE = D.BOX_CODE)$@ACCESS@)$ " +
                "ORDER BY A1.BOX_CODE"
            );
            statement.setString("STB_NUM", stbNum);

            rs = statement.executeQuery();
			
            // The box level is always loaded, into a local set if the caller gave none, because
            // its row count feeds hasData and it drives the checks below.
            if(boxSet == null) {
                boxSet = new RecordSet();
            }
            RecordSetHelper.loadFromResultSet(rs, boxSet);
			
            statement.close();
			
            hasData.value = (boolean)hasData.value || boxSet.recordCount() > 0;
			
            if((boolean)hasData.value) {
                // Rows exist, so a difference was found or no step filtered the rows. The system
                // parameter decides whether fetching with differences is refused.
                valid.value = !BoolStr.getBoolean(sysParam.getValue("FETCHING_DIFFERENCE_FORBIDDEN"));
            }
			
            // Because && binds tighter than ||, picking plus checking enters this block whatever
            // hasData and valid are. The last term is already covered by the one before it. On
            // entry, valid is reset to true, which replaces the parameter result from above.
            if( ((boolean)hasData.value && (boolean)valid.value && ((boxReqd && pickReqd) || (boxReqd && rckReqd)))
                    || pickReqd && rckReqd || pickReqd && rckReqd && boxReqd) {
                valid.value = true;
                if(boxReqd) {
                    if(boxSchd && boxSet != null) {
                        BigDecimal pickBox, rckBox, boxBox, delivBox;
                        Record record;
                        for(int i = 0; i < boxSet.recordCount(); i++) {
                            record = boxSet.getRecord(i);

                            pickBox = record.getField("PICK_BOX").getNumber();
                            rckBox = record.getField("RCK_BOX").getNumber();
                            boxBox = record.getField("BOX_BOX").getNumber();
                            delivBox = record.getField("DELIV_BOX").getNumber();

                            // With a box schedule, no box may exceed the expected count on picking
                            // or checking. No box note may exist for the box. With both steps
                            // required, pick must equal check.
                            if(
                                pickBox.compareTo(delivBox) > 0 ||
                                rckBox.compareTo(delivBox) > 0 ||
                                boxBox.compareTo(BigDecimal.ZERO) != 0 ||
                                (pickReqd && rckReqd && pickBox.compareTo(rckBox) != 0)
                            ) {
                                valid.value = false;
                                break;
                            }
                        }
                        // This returns early, so the class and product checks below are not run
                        // for scheduled boxes.
                        return true;
                    }
                    else if(rckReqd && boxSet != null) {
                        BigDecimal boxBox, rckBox;
                        Record record;
                        for(int i = 0; i < boxSet.recordCount(); i++) {
                            record = boxSet.getRecord(i);

                            boxBox = record.getField("BOX_BOX").getNumber();
                            rckBox = record.getField("RCK_BOX").getNumber();

                            // A box recorded by box notes more often than it was checked makes the
                            // note invalid.
                            if(boxBox.compareTo(rckBox) > 0) {
                                valid.value = false;
                                break;
                            }
                        }
                    }
					
                    if(bxiEnabled && prodClsSet != null) {
                        BigDecimal pickBox = null, rckBox = null, abxBox = null, boxBox = null, delivBox = null;
                        Record record;
                        for(int i = 0; i < prodClsSet.recordCount(); i++) {
                            record = prodClsSet.getRecord(i);

                            pickBox = record.getField("PICK_BOX").getNumber();
                            rckBox = record.getField("RCK_BOX").getNumber();
                            abxBox = record.getField("ABX_BOX").getNumber();
                            boxBox = record.getField("BOX_BOX").getNumber();
                            delivBox = record.getField("DELIV_BOX").getNumber();

                            // Per class: boxed must not exceed expected, picked must equal ABX
                            // plus boxed, and when checking, boxed must not exceed checked and
                            // checked must not exceed expected. For example, pick 5 with ABX 3 and
                            // boxed 2 passes.
                            if(
                                boxBox.compareTo(delivBox) > 0 ||
                                (pickReqd && pickBox.compareTo(abxBox.add(boxBox)) != 0) ||
                                (rckReqd && (boxBox.compareTo(rckBox) > 0 || rckBox.compareTo(delivBox) > 0))
                            ) {
                                valid.value = false;
                                break;
                            }
                        }
                    }
                    else if(prodSet != null) {
                        BigDecimal pickQty = null, rckQty = null, abxQty = null, boxQty = null, delivQty = null;
                        Record record;
                        for(int i = 0; i < prodSet.recordCount(); i++) {
                            record = prodSet.getRecord(i);

                            pickQty = record.getField("PICK_QTY").getNumber();
                            rckQty = record.getField("RCK_QTY").getNumber();
                            abxQty = record.getField("ABX_QTY").getNumber();
                            boxQty = record.getField("BOX_QTY").getNumber();
                            delivQty = record.getField("DELIV_QTY").getNumber();

                            // These are the same rules as for classes, applied to quantities per
                            // product when class boxes are not in use.
                            if(
                                boxQty.compareTo(delivQty) > 0 ||
                                (pickReqd && pickQty.compareTo(abxQty.add(boxQty)) != 0) ||
                                (rckReqd && (boxQty.compareTo(rckQty) > 0 || rckQty.compareTo(delivQty) > 0))
                            ) {
                                valid.value = false;
                                break;
                            }
                        }
                    }
                }
                else {
                    if(bxiEnabled && prodClsSet != null) {
                        BigDecimal pickBox, rckBox;
                        Record record;
                        for(int i = 0; i < prodClsSet.recordCount(); i++) {
                            record = prodClsSet.getRecord(i);

                            pickBox = record.getField("PICK_BOX").getNumber();
                            rckBox = record.getField("RCK_BOX").getNumber();

                            // Without boxing, class picking must not exceed expected and must
                            // equal checking exactly.
                            if(
                                pickBox.compareTo(record.getField("DELIV_BOX").getNumber()) > 0 ||
                                pickBox.compareTo(rckBox) != 0
                            ) {
                                valid.value = false;
                                break;
                            }
                        }
                    }
                    else if(prodSet != null) {
                        BigDecimal pickQty, rckQty;
                        Record record;
                        for(int i = 0; i < prodSet.recordCount(); i++) {
                            record = prodSet.getRecord(i);

                            pickQty = record.getField("PICK_QTY").getNumber();
                            rckQty = record.getField("RCK_QTY").getNumber();

                            // At product level, picking may not exceed expected or checked. Unlike
                            // the class rule, a lower pick still passes.
                            if(
                                pickQty.compareTo(record.getField("DELIV_QTY").getNumber()) > 0 ||
                                pickQty.compareTo(rckQty) > 0
                            ) {
                                valid.value = false;
                                break;
                            }
                        }
                    }
                }
            }
			
            return true;
        } catch(Exception e) {
            // Any failure, including a bad input shape or SQL error, is formatted into
            // errorHolder. hasData and valid may then hold partial values.
            ExceptionFormat.format(e, errorHolder);

            return false;
        }
    }

    /**
     * Loading is delegated, filtered on the FSCL_UNIT_ID column. The shape of criteria is whatever
     * loadDeliveryNotes accepts.
     */
    public boolean listByFiscalUnit(Object criteria,
            VariantHolder<Object> dataHolder,
            VariantHolder<String> messageHolder) {
        return loadDeliveryNotes("FSCL_UNIT_ID", criteria, dataHolder,
                messageHolder);
    }

    /**
     * Validates that box boxCode may be packed into the delivery note identified by docKey. The
     * key is an Object[] of {unit id as BigDecimal, document number as String}. Nothing is written
     * here. On success it returns true; on failure it fills messageHolder, marks the transaction
     * for rollback and returns false.
     */
    public boolean boxUp(Object docKey, String boxCode, boolean bypassChecks,
            VariantHolder<String> messageHolder) {
        try {
            BigDecimal stb_unit_id = (BigDecimal) ((Object[]) docKey)[0];
            String stb_num = (String) ((Object[]) docKey)[1];

            ResultSet resultSet;
            NamedStatement namedStatement = new NamedStatement(TxUnit
                    .getConnection());
            // The note must exist in both STB and GDN, have SUSPENDED = 'F', and be at progress
            // "FI". BOX_REQD is selected but never read in this method.
            namedStatement
                    .prepare("SELECT A.BXI_ENABLED, A.BOX_REQD, A.BOX_SCHD FROM (STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM))"
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.SUSPENDED = :SUSPENDED AND B.PROGRESS = :PROGRESS ");
            namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
            namedStatement.setString("STB_NUM", stb_num);
            namedStatement.setString("SUSPENDED", "F");
            namedStatement.setString("PROGRESS", "FI");
            resultSet = namedStatement.executeQuery();
            // No matching row means the note does not exist, is suspended, or is not at progress
            // "FI". All three cases produce the same "document not valid" message.
            if (!resultSet.next()) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
                        DataModel.getDefault().getCaption("GDN"), stb_num));
            }
            boolean bxiReqd = BoolStr.getBoolean(resultSet
                    .getString("BXI_ENABLED"));
            boolean boxSchd = BoolStr.getBoolean(resultSet
                    .getString("BOX_SCHD"));
            resultSet.close();
            // When bypassChecks is true, every content check below is skipped. Only the header
            // check above still runs.
            if (!bypassChecks) {
                // With BOX_SCHD set, the box must already be listed in STB_BOX for this note.
                // Unscheduled notes accept any box code.
                if (boxSchd) {
                    namedStatement
                            .prepare("SELECT BOX_CODE FROM STB_BOX WHERE UNIT_ID = :UNIT_ID AND STB_NUM = :STB_NUM AND BOX_CODE = :BOX_CODE");
                    namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
                    namedStatement.setString("STB_NUM", stb_num);
                    namedStatement.setString("BOX_CODE", boxCode);
                    resultSet = namedStatement.executeQuery();
                    if (!resultSet.next()) {
                        throw new IllogicException(MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_BOX_NOT_FOUND_IN_DOC"), DataModel
                                        .getDefault().getCaption("GDN"),
                                stb_num, boxCode));
                    }
                    resultSet.close();
                }
                if (bxiReqd) {
                    // The condition on B.UNIT_ID and B.STB_NUM sits in the WHERE clause, so a BOX
                    // row with no STB_BXI match at all is filtered out. Only rows where the join
                    // matched and B.BOX is NULL are reported.
                    namedStatement
                            .prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, B.BOX FROM (BOX A LEFT OUTER JOIN STB_BXI B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR))"
                                    + "WHERE B.UNIT_ID = :UNIT_ID AND B.STB_NUM = :STB_NUM AND A.BOX_CODE = :BOX_CODE AND B.BOX IS NULL");
                    namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
                    namedStatement.setString("STB_NUM", stb_num);
                    namedStatement.setString("BOX_CODE", boxCode);
                    resultSet = namedStatement.executeQuery();
                    // Only the first offending row is reported. ProductBxiHome is looked up only
                    // when a row is found, and only to turn the four-part key into a readable
                    // description for the message.
                    if (resultSet.next()) {
                        ProductBxiHome bxiHome = WaiterFactory
                                .getWaiter(ProductBxiHome.class);
                        Object[] bxiKey = { resultSet.getBigDecimal("PROD_CLS_ID"),
                                resultSet.getBigDecimal("COLOR_ID"), resultSet.getString("EDITION"),
                                resultSet.getString("EGN_STR") };
                        throw new IllogicException(MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_BXI_NOT_FOUND_IN_DOC"), DataModel
                                        .getDefault().getCaption("GDN"),
                                stb_num, bxiHome.getDescription(bxiKey)));
                    }
                    resultSet.close();
                }
                // The same WHERE-on-outer-join pattern applies here. A BOX_DTL product with no
                // STB_DTL line for this note does not appear in the results. Only lines with a
                // NULL QTY trigger the error, and this check runs regardless of the BXI and
                // BOX_SCHD flags.
                namedStatement
                        .prepare("SELECT C.PROD_CODE, B.QTY FROM ((BOX_DTL A LEFT OUTER JOIN STB_DTL B ON (A.PROD_ID = B.PROD_ID))LEFT OUTER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) WHERE A.BOX_CODE = :BOX_CODE AND B.UNIT_ID = :UNIT_ID AND B.STB_NUM = :STB_NUM AND B.QTY IS NULL");
                namedStatement.setString("BOX_CODE", boxCode);
                namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
                namedStatement.setString("STB_NUM", stb_num);
                resultSet = namedStatement.executeQuery();
                if (resultSet.next()) {
                    throw new IllogicException(MessageFormat.format(
                            DataModel.getDefault().getSentence(
                                    "MSG_PRODUCT_NOT_FOUND_IN_DOC"), DataModel
                                    .getDefault().getCaption("GDN"), stb_num,
                            resultSet.getString("PROD_CODE")));
                }
                resultSet.close();
            }
            // namedStatement is closed only on the success path. Every throw above jumps to the
            // catch block without reaching this close.
            namedStatement.close();
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    /**
     * Validates that every box, BXI line and product on picking list pknNum belongs to the
     * delivery note. It follows the same pattern as boxUp, but the checks cannot be bypassed and
     * the contents come from the PKN_* tables.
     */
    public boolean pick(Object docKey, String pknNum,
            VariantHolder<String> messageHolder) {
        try {
            BigDecimal stb_unit_id = (BigDecimal) ((Object[]) docKey)[0];
            String stb_num = (String) ((Object[]) docKey)[1];

            ResultSet resultSet;
            NamedStatement namedStatement = new NamedStatement(TxUnit
                    .getConnection());
            namedStatement
                    .prepare("SELECT A.BXI_ENABLED, A.BOX_REQD, A.BOX_SCHD FROM (STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM))"
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.SUSPENDED = :SUSPENDED AND B.PROGRESS = :PROGRESS ");
            namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
            namedStatement.setString("STB_NUM", stb_num);
            namedStatement.setString("SUSPENDED", "F");
            namedStatement.setString("PROGRESS", "FI");
            resultSet = namedStatement.executeQuery();
            if (!resultSet.next()) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
                        DataModel.getDefault().getCaption("GDN"), stb_num));
            }
            boolean bxiReqd = BoolStr.getBoolean(resultSet
                    .getString("BXI_ENABLED"));
            boolean boxSchd = BoolStr.getBoolean(resultSet
                    .getString("BOX_SCHD"));
            resultSet.close();
            // UNIT_ID and STB_UNIT_ID are both bound to the note's unit id. This means the picking
            // list is looked up under the same unit as the note.
            if (boxSchd) {
                // The STB_BOX conditions sit in the WHERE clause. As a result, a PKN_BOX row with
                // no STB_BOX match for this note is filtered out rather than reported. Only
                // matched rows with a NULL BOX raise the error.
                namedStatement
                        .prepare("SELECT A.BOX_CODE, B.BOX FROM (PKN_BOX A LEFT OUTER JOIN STB_BOX B ON (A.BOX_CODE = B.BOX_CODE))"
                                + "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM AND B.UNIT_ID = :STB_UNIT_ID AND B.STB_NUM = :STB_NUM AND B.BOX IS NULL");
                namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
                namedStatement.setString("PKN_NUM", pknNum);
                namedStatement.setBigDecimal("STB_UNIT_ID", stb_unit_id);
                namedStatement.setString("STB_NUM", stb_num);
                resultSet = namedStatement.executeQuery();
                // The message names only the first such box code, even if several are affected.
                if (resultSet.next()) {
                    throw new IllogicException(MessageFormat.format(
                            DataModel.getDefault().getSentence(
                                    "MSG_BOX_NOT_FOUND_IN_DOC"), DataModel
                                    .getDefault().getCaption("GDN"), stb_num,
                            resultSet.getString("BOX_CODE")));
                }
                resultSet.close();
            }
            if (bxiReqd) {
                // The join is on all four of PROD_CLS_ID, COLOR_ID, EDITION and EGN_STR. All four
                // form the key passed to getDescription.
                namedStatement
                        .prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, B.BOX FROM (PKN_BXI A LEFT OUTER JOIN STB_BXI B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR))"
                                + "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM AND B.UNIT_ID = :STB_UNIT_ID AND B.STB_NUM = :STB_NUM AND B.BOX IS NULL");
                namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
                namedStatement.setString("PKN_NUM", pknNum);
                namedStatement.setBigDecimal("STB_UNIT_ID", stb_unit_id);
                namedStatement.setString("STB_NUM", stb_num);
                resultSet = namedStatement.executeQuery();
                if (resultSet.next()) {
                    ProductBxiHome bxiHome = WaiterFactory
                            .getWaiter(ProductBxiHome.class);
                    Object[] bxiKey = { resultSet.getBigDecimal("PROD_CLS_ID"),
                            resultSet.getBigDecimal("COLOR_ID"), resultSet.getString("EDITION"),
                            resultSet.getString("EGN_STR") };
                    throw new IllogicException(MessageFormat.format(
                            DataModel.getDefault().getSentence(
                                    "MSG_BXI_NOT_FOUND_IN_DOC"), DataModel
                                    .getDefault().getCaption("GDN"),
                            stb_num, bxiHome.getDescription(bxiKey)));
                }
                resultSet.close();
            }
            // The product check runs whatever the BXI_ENABLED and BOX_SCHD flags say.
            namedStatement
                    .prepare("SELECT C.PROD_CODE, B.QTY FROM ((PKN_DTL A LEFT OUTER JOIN STB_DTL B ON (A.PROD_ID = B.PROD_ID))LEFT OUTER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM AND B.UNIT_ID = :STB_UNIT_ID AND B.STB_NUM = :STB_NUM AND B.QTY IS NULL");
            namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
            namedStatement.setString("PKN_NUM", pknNum);
            namedStatement.setBigDecimal("STB_UNIT_ID", stb_unit_id);
            namedStatement.setString("STB_NUM", stb_num);
            resultSet = namedStatement.executeQuery();
            if (resultSet.next()) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_PRODUCT_NOT_FOUND_IN_DOC"), DataModel
                                .getDefault().getCaption("GDN"), stb_num,
                        resultSet.getString("PROD_CODE")));
            }
            resultSet.close();
            namedStatement.close();
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    /**
     * The same validation as pick, but for recheck document ckrNum, reading the CKR_BOX, CKR_BXI
     * and CKR_DTL tables. The note must still be unsuspended and at progress "FI".
     */
    public boolean recheck(Object docKey, String ckrNum,
            VariantHolder<String> messageHolder) {
        try {
            BigDecimal stb_unit_id = (BigDecimal) ((Object[]) docKey)[0];
            String stb_num = (String) ((Object[]) docKey)[1];

            ResultSet resultSet;
            NamedStatement namedStatement = new NamedStatement(TxUnit
                    .getConnection());
            namedStatement
                    .prepare("SELECT A.BXI_ENABLED, A.BOX_REQD, A.BOX_SCHD FROM (STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM))"
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.STB_NUM = :STB_NUM AND A.SUSPENDED = :SUSPENDED AND B.PROGRESS = :PROGRESS ");
            namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
            namedStatement.setString("STB_NUM", stb_num);
            namedStatement.setString("SUSPENDED", "F");
            namedStatement.setString("PROGRESS", "FI");
            resultSet = namedStatement.executeQuery();
            if (!resultSet.next()) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
                        DataModel.getDefault().getCaption("GDN"), stb_num));
            }
            boolean bxiReqd = BoolStr.getBoolean(resultSet
                    .getString("BXI_ENABLED"));
            boolean boxSchd = BoolStr.getBoolean(resultSet
                    .getString("BOX_SCHD"));
            resultSet.close();
            if (boxSchd) {
                // As in pick, the unit id is bound to both UNIT_ID and STB_UNIT_ID. CKR_BOX rows
                // with no STB_BOX match for this note are filtered out by the WHERE clause and are
                // not reported.
                namedStatement
                        .prepare("SELECT A.BOX_CODE, B.BOX FROM (CKR_BOX A LEFT OUTER JOIN STB_BOX B ON (A.BOX_CODE = B.BOX_CODE))"
                                + "WHERE A.UNIT_ID = :UNIT_ID AND A.CKR_NUM = :CKR_NUM AND B.UNIT_ID = :STB_UNIT_ID AND B.STB_NUM = :STB_NUM AND B.BOX IS NULL");
                namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
                namedStatement.setString("CKR_NUM", ckrNum);
                namedStatement.setBigDecimal("STB_UNIT_ID", stb_unit_id);
                namedStatement.setString("STB_NUM", stb_num);
                resultSet = namedStatement.executeQuery();
                if (resultSet.next()) {
                    throw new IllogicException(MessageFormat.format(
                            DataModel.getDefault().getSentence(
                                    "MSG_BOX_NOT_FOUND_IN_DOC"), DataModel
                                    .getDefault().getCaption("GDN"), stb_num,
                            resultSet.getString("BOX_CODE")));
                }
                resultSet.close();
            }
            if (bxiReqd) {
                namedStatement
                        .prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, B.BOX FROM (CKR_BXI A LEFT OUTER JOIN STB_BXI B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR))"
                                + "WHERE A.UNIT_ID = :UNIT_ID AND A.CKR_NUM = :CKR_NUM AND B.UNIT_ID = :STB_UNIT_ID AND B.STB_NUM = :STB_NUM AND B.BOX IS NULL");
                namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
                namedStatement.setString("CKR_NUM", ckrNum);
                namedStatement.setBigDecimal("STB_UNIT_ID", stb_unit_id);
                namedStatement.setString("STB_NUM", stb_num);
                resultSet = namedStatement.executeQuery();
                // Only the first offending BXI key is described in the message.
                if (resultSet.next()) {
                    ProductBxiHome bxiHome = WaiterFactory
                            .getWaiter(ProductBxiHome.class);
                    Object[] bxiKey = { resultSet.getBigDecimal("PROD_CLS_ID"),
                            resultSet.getBigDecimal("COLOR_ID"), resultSet.getString("EDITION"),
                            resultSet.getString("EGN_STR") };
                    throw new IllogicException(MessageFormat.format(
                            DataModel.getDefault().getSentence(
                                    "MSG_BXI_NOT_FOUND_IN_DOC"), DataModel
                                    .getDefault().getCaption("GDN"),
                            stb_num, bxiHome.getDescription(bxiKey)));
                }
                resultSet.close();
            }
            // The check reports the first CKR_DTL product whose matched STB_DTL line has a NULL
            // QTY.
            namedStatement
                    .prepare("SELECT C.PROD_CODE, B.QTY FROM ((CKR_DTL A LEFT OUTER JOIN STB_DTL B ON (A.PROD_ID = B.PROD_ID))LEFT OUTER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.CKR_NUM = :CKR_NUM AND B.UNIT_ID = :STB_UNIT_ID AND B.STB_NUM = :STB_NUM AND B.QTY IS NULL");
            namedStatement.setBigDecimal("UNIT_ID", stb_unit_id);
            namedStatement.setString("CKR_NUM", ckrNum);
            namedStatement.setBigDecimal("STB_UNIT_ID", stb_unit_id);
            namedStatement.setString("STB_NUM", stb_num);
            resultSet = namedStatement.executeQuery();
            if (resultSet.next()) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_PRODUCT_NOT_FOUND_IN_DOC"), DataModel
                                .getDefault().getCaption("GDN"), stb_num,
                        resultSet.getString("PROD_CODE")));
            }
            resultSet.close();
            namedStatement.close();
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    /**
     * Moves a delivery note from progress "DD" to "VI" and records vwcNum in a single guarded
     * UPDATE. The WHERE clause requires VEH_REQD = 'T', the current progress "DD" and a matching
     * STB row that is neither suspended nor cancelled. Checking and updating in one statement
     * means a concurrent caller cannot slip in between them.
     */
    public boolean startVehicle(Object docKey, String vwcNum,
            VariantHolder<String> messageHolder) {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) docKey)[0];
            String docNum = (String) ((Object[]) docKey)[1];

            NamedStatement namedStatement = new NamedStatement(TxUnit
                    .getConnection());
            namedStatement
                    .prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS, VWC_NUM = :VWC_NUM WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND VEH_REQD = :VEH_REQD AND PROGRESS = :PROGRESS AND EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM AND SUSPENDED = 'F' AND CANCELLED = 'F')");
            namedStatement.setString("NEW_PROGRESS", "VI");
            namedStatement.setString("PROGRESS", "DD");
            namedStatement.setString("VWC_NUM", vwcNum);
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("GDN_NUM", docNum);
            namedStatement.setString("VEH_REQD", "T");
            // Any count other than exactly 1 fails the call. This covers a missing note, the wrong
            // progress, VEH_REQD not 'T', and a suspended or cancelled STB row. The message does
            // not say which condition failed.
            if (namedStatement.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_START_ACTION"), DataModel
                                .getDefault().getCaption("GDN"), docNum,
                        DataModel.getDefault().getCaption("DEPART")));
            }
            namedStatement.close();
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    /**
     * This is the reverse of startVehicle: "VI" goes back to "DD" and VWC_NUM is cleared to NULL.
     * Unlike startVehicle, it does not require VEH_REQD = 'T'.
     */
    public boolean stopVehicle(Object docKey,
            VariantHolder<String> messageHolder) {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) docKey)[0];
            String docNum = (String) ((Object[]) docKey)[1];

            NamedStatement namedStatement = new NamedStatement(TxUnit
                    .getConnection());
            namedStatement
                    .prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS, VWC_NUM = NULL WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS AND EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM AND SUSPENDED = 'F' AND CANCELLED = 'F')");
            namedStatement.setString("NEW_PROGRESS", "DD");
            namedStatement.setString("PROGRESS", "VI");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("GDN_NUM", docNum);
            // Zero rows means the note is not in "VI", does not exist, or its STB row is suspended
            // or cancelled. The caller gets one generic message and the transaction is marked for
            // rollback.
            if (namedStatement.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_STOP_ACTION"), DataModel
                                .getDefault().getCaption("GDN"), docNum,
                        DataModel.getDefault().getCaption("CONSIGN")));
            }
            namedStatement.close();
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    //************************************************************************************
    //* Consign
    //************************************************************************************

    public boolean vehicle(Object key, VariantHolder<String> errmsgHolder) {
        try {
            java.math.BigDecimal unitId = (java.math.BigDecimal) ((Object[]) key)[0];
            java.lang.String gdnNum = (java.lang.String) ((Object[]) key)[1];
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // The EXISTS clause ties the note to its STB row by the same unit and number, so a
            // suspended or cancelled document is never advanced even when its progress matches.
            stmt.prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS AND " +
                    "EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM AND SUSPENDED = 'F' AND CANCELLED = 'F')");
            stmt.setString("NEW_PROGRESS", "VD");
            stmt.setString("PROGRESS", "VI");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GDN_NUM", gdnNum);
            // Exactly one row must change; zero means the note is missing, not in progress "VI",
            // or suspended or cancelled, and the error reports that the action cannot be applied.
            if (stmt.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_ACTION"),
                        DataModel.getDefault().getCaption("GDN"), gdnNum, DataModel.getDefault().getCaption("CONSIGN")));
            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errmsgHolder);
            // Marking the transaction for rollback and returning false is how every method here
            // reports failure; the message goes to the error holder instead of being thrown.
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Undoes vehicle(): moves progress from "VD" back to "VI" under the same guard on the STB row.
     */
    public boolean reverseVehicle(Object key, VariantHolder<String> errmsgHolder) {
        try {
            java.math.BigDecimal unitId = (java.math.BigDecimal) ((Object[]) key)[0];
            java.lang.String gdnNum = (java.lang.String) ((Object[]) key)[1];
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS AND " +
                    "EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM AND SUSPENDED = 'F' AND CANCELLED = 'F')");
            stmt.setString("NEW_PROGRESS", "VI");
            stmt.setString("PROGRESS", "VD");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GDN_NUM", gdnNum);
            if (stmt.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_ACTION"),
                        DataModel.getDefault().getCaption("GDN"), gdnNum, DataModel.getDefault().getCaption("CONSIGN")));
            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errmsgHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Sets progress to "CI" and records the given CSB_NUM on the note, so stopConsign clears that
     * number again.
     */
    public boolean startConsign(Object key, java.lang.String csbNum, VariantHolder<String> errmsgHolder) {
        try {
            java.math.BigDecimal unitId = (java.math.BigDecimal) ((Object[]) key)[0];
            java.lang.String gdnNum = (java.lang.String) ((Object[]) key)[1];
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // Consigning may start from "DD" only when no vehicle is required, or from "VD" only
            // when one is, and only if CNSN_REQD is "T"; any other row state leaves zero rows
            // updated.
            stmt.prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS, CSB_NUM = :CSB_NUM WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM" +
                    " AND CNSN_REQD = :CNSN_REQD AND ((VEH_REQD = :VEH_REQD1 AND PROGRESS = :PROGRESS1) OR (VEH_REQD = :VEH_REQD2 AND PROGRESS = :PROGRESS2))" +
                    "AND EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM AND SUSPENDED = 'F' AND CANCELLED = 'F')");
            stmt.setString("NEW_PROGRESS", "CI");
            stmt.setString("CSB_NUM", csbNum);
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GDN_NUM", gdnNum);
            stmt.setString("CNSN_REQD", "T");
            stmt.setString("VEH_REQD1", "F");
            stmt.setString("PROGRESS1", "DD");
            stmt.setString("VEH_REQD2", "T");
            stmt.setString("PROGRESS2", "VD");
            // A count other than one means the flags and progress did not match either allowed
            // pair, or the document is suspended or cancelled.
            if (stmt.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_ACTION"),
                        DataModel.getDefault().getCaption("GDN"), gdnNum, DataModel.getDefault().getCaption("CONSIGN")));
            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errmsgHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean stopConsign(Object key, VariantHolder<String> errmsgHolder) {
        try {
            java.math.BigDecimal unitId = (java.math.BigDecimal) ((Object[]) key)[0];
            java.lang.String gdnNum = (java.lang.String) ((Object[]) key)[1];
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // VEH_REQD is read before the update because the target progress of the rollback
            // depends on it.
            stmt.prepare("SELECT VEH_REQD FROM GDN WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GDN_NUM", gdnNum);
            java.sql.ResultSet rs = stmt.executeQuery();
            rs.next();
            boolean vehReqd = BoolStr.getBoolean(rs.getString("VEH_REQD"));
            rs.close();
            // The progress this returns to depends on VEH_REQD, so stopping consignment mirrors
            // startConsign: "VD" when a vehicle is required, "DD" otherwise.
            stmt.prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS, CSB_NUM = NULL WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS " +
                    "AND EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM AND SUSPENDED = 'F' AND CANCELLED = 'F')");
            if (vehReqd)
                stmt.setString("NEW_PROGRESS", "VD");
            else
                stmt.setString("NEW_PROGRESS", "DD");
            stmt.setString("PROGRESS", "CI");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GDN_NUM", gdnNum);
            if (stmt.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_ACTION"),
                        DataModel.getDefault().getCaption("GDN"), gdnNum, DataModel.getDefault().getCaption("CONSIGN")));
            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errmsgHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Finishes consignment from "CI" to "CD", stamping the current user as CNGNR_ID and the system
     * time as CNSN_TIME.
     */
    public boolean consign(Object key, VariantHolder<String> errmsgHolder) {
        try {
            java.math.BigDecimal unitId = (java.math.BigDecimal) ((Object[]) key)[0];
            java.lang.String gdnNum = (java.lang.String) ((Object[]) key)[1];
            // The time comes from the system information service rather than the local clock, so
            // it matches the time used elsewhere in the system.
            java.util.Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS, CNGNR_ID = :CNGNR_ID, CNSN_TIME = :CNSN_TIME " +
                    "WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM AND PROGRESS = :PROGRESS " +
                    "AND EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM AND SUSPENDED = 'F' AND CANCELLED = 'F')");
            stmt.setString("NEW_PROGRESS", "CD");
            stmt.setBigDecimal("CNGNR_ID", (java.math.BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            stmt.setTimestamp("CNSN_TIME", new java.sql.Timestamp(now.getTime()));
            stmt.setString("PROGRESS", "CI");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GDN_NUM", gdnNum);
            if (stmt.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_ACTION"),
                        DataModel.getDefault().getCaption("GDN"), gdnNum, DataModel.getDefault().getCaption("CONSIGN")));
            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errmsgHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Undoes consign(): returns to "CI" and clears CNGNR_ID and CNSN_TIME, so a later consign()
     * stamps them fresh.
     */
    public boolean reverseConsign(Object key, VariantHolder<String> errmsgHolder) {
        try {
            java.math.BigDecimal unitId = (java.math.BigDecimal) ((Object[]) key)[0];
            java.lang.String gdnNum = (java.lang.String) ((Object[]) key)[1];
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("UPDATE GDN SET PROGRESS = :NEW_PROGRESS , CNGNR_ID = NULL, CNSN_TIME = NULL" +
                    " WHERE UNIT_ID = :UNIT_ID AND GDN_NUM = :GDN_NUM " +
                    "AND PROGRESS = :PROGRESS AND EXISTS(SELECT 1 FROM STB WHERE UNIT_ID = GDN.UNIT_ID AND STB_NUM = GDN.GDN_NUM AND SUSPENDED = 'F' AND CANCELLED = 'F')");
            stmt.setString("NEW_PROGRESS", "CI");
            stmt.setString("PROGRESS", "CD");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GDN_NUM", gdnNum);
            if (stmt.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_ACTION"),
                        DataModel.getDefault().getCaption("GDN"), gdnNum, DataModel.getDefault().getCaption("CONSIGN")));
            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errmsgHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    //************************************************************************************
    //* Todo
    //************************************************************************************

    public boolean enquireTodo(Object todoContext, java.lang.String todoType, java.math.BigDecimal[] warehIdArray,
                               VariantHolder<java.lang.Integer> countHolder, VariantHolder<String> filterHolder, VariantHolder<String> errmsgHolder) {
        try {
            java.math.BigDecimal unitId = (java.math.BigDecimal) ((Object[]) todoContext)[1];
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            ConditionTree filter = new ConditionTree();
            filter.setRoot(new ConditionJointNode("AND"));
            if (todoType.endsWith("TO_CONFIRM")) {
                ConditionLeafNode progCond = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
                progCond.setString("PG");
                filter.addChildLast(filter.getRoot(), progCond);
            } else
            if (todoType.endsWith("TO_START_FETCH")) { // 开始拣货/拆零
                ConditionLeafNode progCond = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
                progCond.setString("CN");
                filter.addChildLast(filter.getRoot(), progCond);
                // A "CN" note is ready to start fetching when picking or rack handling is
                // required, or boxing is required but not yet scheduled.
                ConditionJointNode orNode = new ConditionJointNode("OR");
                filter.addChildLast(filter.getRoot(), orNode);
                ConditionLeafNode picknode = new ConditionLeafNode("PICK_REQD", RecordFieldFormat.STRING, "=");
                picknode.setString("T");
                filter.addChildLast(orNode, picknode);
                ConditionLeafNode rcknode = new ConditionLeafNode("RCK_REQD", RecordFieldFormat.STRING, "=");
                rcknode.setString("T");
                filter.addChildLast(orNode, rcknode);
                ConditionJointNode andNode = new ConditionJointNode("AND");
                filter.addChildLast(orNode, andNode);
                ConditionLeafNode boxnode = new ConditionLeafNode("BOX_REQD", RecordFieldFormat.STRING, "=");
                boxnode.setString("T");
                filter.addChildLast(andNode, boxnode);
                ConditionLeafNode boxschdnode = new ConditionLeafNode("BOX_SCHD", RecordFieldFormat.STRING, "=");
                boxschdnode.setString("F");
                filter.addChildLast(andNode, boxschdnode);
            } else
            if (todoType.endsWith("TO_FETCH")) { // 拣货/拆零
                ConditionLeafNode progCond = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
                progCond.setString("FI");
                filter.addChildLast(filter.getRoot(), progCond);
            } else
            if (todoType.endsWith("TO_DELIVER")) { // 送货
                // A note is ready to deliver when it is "FD", or it is "CN" and needs no picking,
                // no rack handling, and either no boxing or boxing already scheduled; this is the
                // complement of the start-fetch case for "CN" notes.
                ConditionJointNode orNode = new ConditionJointNode("OR");
                filter.addChildLast(filter.getRoot(), orNode);
                ConditionLeafNode progCond = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
                progCond.setString("FD");
                filter.addChildLast(orNode, progCond);
                ConditionJointNode andNode = new ConditionJointNode("AND");
                filter.addChildLast(orNode, andNode);
                ConditionLeafNode progCond1 = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
                progCond1.setString("CN");
                filter.addChildLast(andNode, progCond1);
                ConditionLeafNode picknode = new ConditionLeafNode("PICK_REQD", RecordFieldFormat.STRING, "=");
                picknode.setString("F");
                filter.addChildLast(andNode, picknode);
                ConditionLeafNode rcknode = new ConditionLeafNode("RCK_REQD", RecordFieldFormat.STRING, "=");
                rcknode.setString("F");
                filter.addChildLast(andNode, rcknode);
                ConditionJointNode orNode1 = new ConditionJointNode("OR");
                filter.addChildLast(andNode, orNode1);
                ConditionLeafNode boxnode = new ConditionLeafNode("BOX_REQD", RecordFieldFormat.STRING, "=");
                boxnode.setString("F");
                filter.addChildLast(orNode1, boxnode);
                ConditionLeafNode boxschdnode = new ConditionLeafNode("BOX_SCHD", RecordFieldFormat.STRING, "=");
                boxschdnode.setString("T");
                filter.addChildLast(orNode1, boxschdnode);
            } else {
                ConditionLeafNode progCond = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "ISN");
                filter.addChildLast(filter.getRoot(), progCond);
            }
            ConditionLeafNode cancelledNode = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
            cancelledNode.setString("F");
            filter.addChildLast(filter.getRoot(), cancelledNode);

            ConditionLeafNode suspendednode = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
            suspendednode.setString("F");
            filter.addChildLast(filter.getRoot(), suspendednode);

            // With a null or empty warehouse array no warehouse condition is added, so all
            // warehouses are counted.
            if (warehIdArray != null && warehIdArray.length > 0) {
                ConditionJointNode warehnode = new ConditionJointNode("OR");
                filter.addChildLast(filter.getRoot(), warehnode);
                for (int i = 0; i < warehIdArray.length; i++) {
                    ConditionLeafNode cond = new ConditionLeafNode("WAREH_ID", RecordFieldFormat.NUMBER, "=");
                    cond.setNumber(warehIdArray[i]);
                    filter.addChildLast(warehnode, cond);
                }
            }
            SysParameterHome sph = WaiterFactory.getWaiter(SysParameterHome.class);
            Integer todoTraceDays = new Integer(3);
            try {
                todoTraceDays = new Integer(new PatternedCodeTable(sph.getValue("TODO_TRACE_DAYS")).get(new String[] { "GDN" }, null));
            } catch (Exception e) {
                // ignore;
            }
            Date time = WaiterFactory.getWaiter(SysInformationHome.class).now();
            java.util.Calendar now = Calendar.getInstance();
            now.setTime(time);
            // The window counts back from the system time; with 3 trace days and a current time of
            // the 10th, only notes with DOC_DATE after the 7th at the same time of day are
            // counted.
            now.add(Calendar.DATE, -todoTraceDays.intValue());
            time = now.getTime();
            ConditionLeafNode docdatenode = new ConditionLeafNode("DOC_DATE", RecordFieldFormat.DATE, ">");
            docdatenode.setDate(time);
            filter.addChildLast(filter.getRoot(), docdatenode);
            java.util.HashMap context = new java.util.HashMap();
            context.put("filter", filter);
            // The count joins GDN to STB by unit and number, so the CANCELLED and SUSPENDED
            // conditions above apply to the joined rows; the unit is bound separately from the
            // composed filter.
            ProvideHelper.composeSql(stmt, "SELECT COUNT(*) AS CNT FROM GDN A INNER JOIN STB B ON (A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)", "A.UNIT_ID = :UNIT_ID",
                    "","", "", context, null);
            stmt.setBigDecimal("UNIT_ID", unitId);
            java.sql.ResultSet rs = stmt.executeQuery();
            // A count query returns one row; zero is stored if none comes back.
            if (rs.next()) {
                countHolder.value = rs.getInt("CNT");
            } else {
                countHolder.value = 0;
            }
            stmt.close();
            // The marshalled filter is returned so the caller can list the same notes that were
            // counted.
            filterHolder.value = new String(filter.marshal());
            stmt.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
