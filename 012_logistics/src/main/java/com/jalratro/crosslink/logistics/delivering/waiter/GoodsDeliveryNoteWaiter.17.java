package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.finance.costing.homeintf.StockCostingHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.InvoiceQuotaHome;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.InvoiceVerificationQuotaHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.CommissionWarehouseHome;
import com.jalratro.crosslink.finance.document.homeintf.CommissionedWarehouseHome;
import com.jalratro.crosslink.finance.document.homeintf.CurrentAccountHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.DocDeliverableEx;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.ScatteredOrderDeliverHome;
import com.jalratro.crosslink.logistics.monitor.homeintf.DdfEventHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.SpecialReceiptOrderHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.partner.document.homeintf.PsAgreementHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.homeintf.ColorHome;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.product.document.homeintf.ProductHome;
import com.jalratro.crosslink.product.uid.homeintf.ProductUIDStockHome;
import com.jalratro.crosslink.sales.document.homeintf.VendeeHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.types.DocIntf;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class GoodsDeliveryNoteWaiter implements GoodsDeliveryNoteHome {
    // 内部常量
    private static final String STB_UID_QUERY = "SELECT A.PROD_UID, A.PROD_ID, A.QTY FROM " + "STB_UID";
    
    // 内部变量
    private static final ResourceBundle bundle = ResourceBundle
            .getBundle(GoodsDeliveryNoteWaiter.class.getPackage().getName()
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
            SysParameterHome sysParameter = (SysParameterHome)WaiterFactory
            .getWaiter(SysParameterHome.class);
            
            //系统日期
            Date sysDate = ((SysInformationHome)WaiterFactory
                    .getWaiter(SysInformationHome.class)).now();
            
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
                if (!((ScatteredOrderDeliverHome)WaiterFactory.getWaiter(ScatteredOrderDeliverHome.class))
                        .split(keys, messageHolder)) {
                    throw new Exception((String)messageHolder.value);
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
            SysUserPaHome sysUserPaHome = (SysUserPaHome)WaiterFactory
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
            
            CompanyHome companyHome = (CompanyHome)WaiterFactory.getWaiter(CompanyHome.class);
            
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
                VendeeHome vendeeHome = (VendeeHome)WaiterFactory.getWaiter(VendeeHome.class);
                if (vendeeHome.get(new Object[] { delivUnitId, fsclUnitId },
                        new VariantHolder(), messageHolder)) {
                    fsclDelivMode = "SELL";
                    
                    PsAgreementHome agreementHome = (PsAgreementHome)WaiterFactory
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

                    PsAgreementHome agreementHome = (PsAgreementHome)WaiterFactory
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
                            CommissionWarehouseHome commissionWarehouseHome = (CommissionWarehouseHome)WaiterFactory.getWaiter(CommissionWarehouseHome.class);
                            if (!commissionWarehouseHome.getByVendee(
                                    new Object[] { commisUnitId, fsclUnitId },
                                    holder, messageHolder)) {
                                throw new Exception(messageHolder.value);
                            }
                        } else {
                            CommissionedWarehouseHome commissionedWarehouseHome = (CommissionedWarehouseHome)WaiterFactory.getWaiter(CommissionedWarehouseHome.class);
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
                ProductUIDStockHome productUIDStockHome = (ProductUIDStockHome)WaiterFactory
                        .getWaiter(ProductUIDStockHome.class);
                if (!productUIDStockHome.update("GDN", unitId, gdnNum, false,
                        messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }
            
            BoxedStockHome boxedStockHome = (BoxedStockHome)WaiterFactory.getWaiter(BoxedStockHome.class);
            AssortedStockHome assortedStockHome = (AssortedStockHome)WaiterFactory.getWaiter(AssortedStockHome.class);
            StockHome stockHome = (StockHome)WaiterFactory.getWaiter(StockHome.class);
            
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
                                        productClassHome = (ProductClassHome)WaiterFactory.getWaiter(ProductClassHome.class);
                                    }
                                    if (colorHome == null) {
                                        colorHome = (ColorHome)WaiterFactory.getWaiter(ColorHome.class);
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
                                        productHome = (ProductHome)WaiterFactory.getWaiter(ProductHome.class);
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

                    GoodsDeliveryNoteHome gdnHome = (GoodsDeliveryNoteHome)WaiterFactory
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
                            salesPriceHome = (SalesPriceHome)WaiterFactory
                                    .getWaiter(SalesPriceHome.class);
                        } else if (pricingSite.equals("P")) {
                            purchasePriceHome = (PurchasePriceHome)WaiterFactory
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
                                
                                CurrentAccountHome accountHome = (CurrentAccountHome)WaiterFactory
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
                        boolean regActReturn = ((SalesContractHome) WaiterFactory
                                .getWaiter(SalesContractHome.class)).registerMemoAccount(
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
                AccountBookHome accountBookHome = (AccountBookHome)WaiterFactory
                        .getWaiter(AccountBookHome.class);
                VariantHolder staticHolder = new VariantHolder();
                
                if (effective && !accountBookHome.precheck(fsclUnitId, fsclDate,
                        staticHolder, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
                
                //计算成本
                if (effective && !((Boolean)staticHolder.value) && stkAdopted) {
                    StockCostingHome costingHome = (StockCostingHome)WaiterFactory.getWaiter(StockCostingHome.class);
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
                    
                    CurrentAccountBookerHome currentAccountBookerHome = (CurrentAccountBookerHome)WaiterFactory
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
                    if (!((InvoiceQuotaHome)WaiterFactory.getWaiter(InvoiceQuotaHome.class))
                            .register(fsclUnitId, unitId, gdnNum, ttlVal.subtract(ttlRwd), messageHolder)) {
                        throw new Exception(messageHolder.value);
                    }
                }
                
                // 登记核销额度
                if (!isRev && effective && (fsclDelivMode.equals("PURT") || fsclDelivMode.equals("DIPR"))) {
                    if (!((InvoiceVerificationQuotaHome)WaiterFactory.getWaiter(InvoiceVerificationQuotaHome.class))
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
                        SysDomainHome sysDomainHome = (SysDomainHome)WaiterFactory.getWaiter(SysDomainHome.class);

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
                        CommissionWarehouseHome commissionWarehouseHome = (CommissionWarehouseHome)WaiterFactory
                                .getWaiter(CommissionWarehouseHome.class);
                        if (!commissionWarehouseHome.getByVendee(keyObject,
                                holder, messageHolder)) {
                            throw new Exception(messageHolder.value);
                        }
                    } else {
                        CommissionedWarehouseHome commissionedWarehouseHome = (CommissionedWarehouseHome)WaiterFactory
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
                        if (!((DdfEventHome)WaiterFactory.getWaiter(DdfEventHome.class)).register(keys, messageHolder)) throw new Exception(messageHolder.value);
                    } else rs.close();
                }
                
                // 为系统内收货单位生成特殊收货单
                boolean reversing = BoolStr.getBoolean((String) WaiterFactory.getEnv("REVERSING"));
                // An automatic receipt is created only for a non-reversal, not-reversing delivery
                // with no source document or an SDO source, to a receiver inside the system
                // domain.
                if (!isRev && !reversing && (srcDocType2 == null || srcDocType2.equals("SDO")) && rcvUnitId != null
                        && ((SysDomainHome) WaiterFactory.getWaiter(SysDomainHome.class)).get(rcvUnitId, null, messageHolder)) {
                    SpecialReceiptOrderHome srccHome = (SpecialReceiptOrderHome) WaiterFactory.getWaiter(SpecialReceiptOrderHome.class);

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
                
                ((SysMessageHome)WaiterFactory.getWaiter(SysMessageHome.class)).broadcast("GOODS_DELIVERY_NOTE_DELIVERED", unitId, physWarehId, new Object[] { gdnNum }, "UNIT_ID=" + unitId + ";GDN_NUM=" + gdnNum);
                Object[] messageParams = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), gdnNum };
                ((SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class)).audit(unitId,"GOODS_DELIVERY_NOTE_DELIVER", messageParams);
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
                        Object[] arguments = (Object[])taskCache.get(0);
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
                            if (!((GoodsDeliveryTaskHome)WaiterFactory.getWaiter(
                                    GoodsDeliveryTaskHome.class)).generate(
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
                            if (!((GoodsReceivingTaskHome)WaiterFactory.getWaiter(
                                    GoodsReceivingTaskHome.class)).generate(sourceDocType2,sourceDocUnitId2, sourceDocNum3,argMap,new VariantHolder<Object>(),messageHolder)) {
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
            return (resultHolder == null) ? true : ((GoodsDeliveryNoteHome)WaiterFactory
                    .getWaiter(GoodsDeliveryNoteHome.class)).get(keys,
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
}
