package com.jalratro.crosslink.retail.order.waiter;
import com.jalratro.crosslink.product.uid.homeintf.ProductUIDParserHome;
import com.jalratro.crosslink.retail.document.homeintf.RetailCircleHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Waiter for customer delivery orders: lists them with permission, retail-circle and start-date
 * filters, and adds a new order from delta record sets.
 */
public class CustomerDeliveryOrderWaiter implements CustomerDeliveryOrderHome {

    /**
     * Fills the RecordSet passed in resultHolder.value; returns false with a formatted message in
     * errorHolder on any exception.
     */
    public boolean list(Object criteriaObject, VariantHolder<Object> resultHolder,
        VariantHolder<String> errorHolder) {
        try {
            // 判断绑定功能
            AttributeJudger.checkEnabled("RETAIL.ORDER");
            // 结果
            RecordSet adaptor = (RecordSet) resultHolder.value;

            // 查询映射表
            HashMap dataMap = new HashMap();
            // Maps criteria field names to SQL expressions for composeSql; keys must match the
            // criteria keys the caller sends.
            dataMap.put("CDO_NUM", "A.CDO_NUM");
            dataMap.put("DOC_DATE", "A.DOC_DATE");
            dataMap.put("FSCL_DATE", "A.FSCL_DATE");
            dataMap.put("CUO_NUM", "A.CUO_NUM");
            dataMap.put("DELIV_UNIT_ID", "A.DELIV_UNIT_ID");
            dataMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
            dataMap.put("DELIV_WAREH_NUM", "D.UNIT_NUM");
            dataMap.put("DELIV_WAREH_NAME", "E.UNIT_NAME");
            dataMap.put("DELIV_FSCL_UNIT_ID", "A.DELIV_FSCL_UNIT_ID");
            dataMap.put("DELIV_FSCL_UNIT_CODE", "F.UNIT_CODE");
            dataMap.put("DELIV_FSCL_UNIT_NAME", "F.UNIT_NAME");
            dataMap.put("REQD_DATE", "A.REQD_DATE");
            dataMap.put("DELIV_WAY", "A.DELIV_WAY");
            dataMap.put("FCH_UNIT_ID", "A.FCH_UNIT_ID");
            dataMap.put("FCH_SHOP_ID", "A.FCH_SHOP_ID");
            dataMap.put("FCH_SHOP_NUM", "FC.UNIT_NUM");
            dataMap.put("FCH_SHOP_NAME", "FC1.UNIT_NAME");
            dataMap.put("FWDR_ID", "A.FWDR_ID");
            dataMap.put("FWDR_NUM", "G.UNIT_NUM");
            dataMap.put("FWDR_NAME", "H.UNIT_NAME");
            // Customer address and contact fields fall back to the sales order (A1) value when the
            // delivery order's own value is null, so filters on them match the effective value.
            dataMap.put("CUST_PSTD",
                "$IIF$(A.CUST_PSTD IS NULL, A1.CUST_PSTD, A.CUST_PSTD)");
            dataMap.put("CUST_PVN",
                "$IIF$(A.CUST_PVN IS NULL, A1.CUST_PVN, A.CUST_PVN)");
            dataMap.put("CUST_CTY",
                "$IIF$(A.CUST_CTY IS NULL, A1.CUST_CTY, A.CUST_CTY)");
            dataMap.put("CUST_DIST",
                "$IIF$(A.CUST_DIST IS NULL, A1.CUST_DIST, A.CUST_DIST)");
            dataMap.put("CUST_ADDR",
                "$IIF$(A.CUST_ADDR IS NULL, A1.CUST_ADDR, A.CUST_ADDR)");
            dataMap.put("CUST_COM",
                "$IIF$(A.CUST_COM IS NULL, A1.CUST_COM, A.CUST_COM)");
            dataMap.put("CUST_NAME",
                "$IIF$(A.CUST_NAME IS NULL, A1.CUST_NAME, A.CUST_NAME)");
            dataMap.put("CUST_TEL_NUM",
                "$IIF$(A.CUST_TEL_NUM IS NULL, A1.CUST_TEL_NUM, A.CUST_TEL_NUM)");
            dataMap.put("CUST_MBL_NUM",
                "$IIF$(A.CUST_MBL_NUM IS NULL, A1.CUST_MBL_NUM, A.CUST_MBL_NUM)");
            dataMap.put("CRR_NUM", "A.CRR_NUM");
            dataMap.put("CIV_NUM", "A.CIV_NUM");
            dataMap.put("TTL_QTY", "A.TTL_QTY");
            dataMap.put("TTL_VAL", "A.TTL_VAL");
            dataMap.put("TTL_DELIV_QTY", "A.TTL_DELIV_QTY");
            dataMap.put("TTL_DELIV_VAL", "A.TTL_DELIV_VAL");
            dataMap.put("TTL_RTN_QTY", "A.TTL_RTN_QTY");
            dataMap.put("TTL_RTN_VAL", "A.TTL_RTN_VAL");
            dataMap.put("STL_TH_VAL", "A.STL_TH_VAL");
            dataMap.put("PNT_PS", "A.PNT_PS");
            dataMap.put("OPR_ID", "A.OPR_ID");
            dataMap.put("OPR_NUM", "I.PRSNL_NUM");
            dataMap.put("OPR_NAME", "J.FULL_NAME");
            dataMap.put("OP_TIME", "A.OP_TIME");
            dataMap.put("CHKR_ID", "A.CHKR_ID");
            dataMap.put("CHKR_NUM", "K.PRSNL_NUM");
            dataMap.put("CHKR_NAME", "L.FULL_NAME");
            dataMap.put("CHK_TIME", "A.CHK_TIME");
            dataMap.put("EXTR_ID", "A.EXTR_ID");
            dataMap.put("EXTR_NUM", "M.PRSNL_NUM");
            dataMap.put("EXTR_NAME", "N.FULL_NAME");
            // EXEC_TIME criteria are matched against A.CHK_TIME, not A.EXEC_TIME, while the SELECT
            // returns A.EXEC_TIME.
            dataMap.put("EXEC_TIME", "A.CHK_TIME");
            dataMap.put("EFFECTIVE", "A.EFFECTIVE");
            dataMap.put("PROGRESS", "A.PROGRESS");
            dataMap.put("SUSPENDED", "A.SUSPENDED");
            dataMap.put("CANCELLED", "A.CANCELLED");
            dataMap.put("FCH_CNCLD", "A.FCH_CNCLD");
            dataMap.put("CPO_NUM", "A.CPO_NUM");
            dataMap.put("RFS_KIND", "A.RFS_KIND");
            dataMap.put("RFS_RSN", "A.RFS_RSN");
            dataMap.put("RFS_DESC", "A.RFS_DESC");
            dataMap.put("FRZ_WAREH_ID", "A.FRZ_WAREH_ID");
            dataMap.put("REMARKS", "A.REMARKS");

            // 处理结果集
            NamedStatement _stm = new NamedStatement(TxUnit.getConnection());

            // Each filter below appends " AND " only when something is already present, so the
            // clauses can be added in any order.
            StringBuffer whereAppend = new StringBuffer();
            // The owner id from the session context selects which retail circles the user belongs
            // to.
            BigDecimal ownerId = (BigDecimal) WaiterFactory
                .getSession().getContext().getTopic("OWNER_ID");

            // 判断查看权限
            SysUserPaHome upmHome = (SysUserPaHome) WaiterFactory
                .getWaiter(SysUserPaHome.class);
            // granted receives a Boolean for full view permission; whtIds receives the permitted
            // warehouse ids when it is not granted.
            VariantHolder granted = new VariantHolder();
            VariantHolder whtIds = new VariantHolder();
            if (!upmHome.examine(null,
                "CUSTOMER_DELIVERY_ORDER_VIEW", granted,
                whtIds, errorHolder)) {
                // 失败
                throw new Exception((String) errorHolder.value);
            }

            // 未授予全部权限时按仓库限制
            if (!((Boolean) granted.value).booleanValue()) {
                // Ids are joined into a literal IN list, e.g. {101, 205} gives "A.DELIV_WAREH_ID
                // IN (101,205)".
                BigDecimal[] warehIds = (BigDecimal[]) whtIds.value;

                if (whereAppend.length() > 0) {
                    whereAppend.append(" AND ");
                }

                StringBuffer warehIdStr = new StringBuffer();

                for (int i = 0; i < warehIds.length; i++) {
                    if (i > 0) {
                        warehIdStr.append(",");
                    }

                    warehIdStr.append(warehIds[i]);
                }

                whereAppend.append("(");
                whereAppend.append("A.DELIV_WAREH_ID IN (");
                whereAppend.append(warehIdStr + ")");
                whereAppend.append(")");
            }

            // 检查绑定开始日期
            VariantHolder startingDateHolder = new VariantHolder();

            // A non-null starting date limits results to orders dated on or after it.
            if (!upmHome.getStartingDate(null, startingDateHolder, errorHolder)) {
                // 失败
                throw new Exception((String) errorHolder.value);
            }

            RetailCircleHome circleHome = (RetailCircleHome) WaiterFactory
                .getWaiter(RetailCircleHome.class);
            VariantHolder circleHolder = new VariantHolder();
            circleHolder.value = new RecordSet();

            // When the owner belongs to any retail circle, only orders whose sales order is in one
            // of those circles are listed; with no circle, no circle filter is applied.
            if (!circleHome.listJoined(ownerId, circleHolder, errorHolder)) {
                throw new Exception((String) errorHolder.value);
            }

            RecordSet circleAdaptor = (RecordSet) circleHolder.value;
            boolean circleBinded = circleAdaptor.recordCount() > 0;
            if (circleBinded) {
                if (whereAppend.length() > 0) {
                    whereAppend.append(" AND ");
                }

                whereAppend.append("(A1.RCC_ID IN (");

                for (int i = 0; i < circleAdaptor.recordCount(); i++) {
                    if (i > 0) {
                        whereAppend.append(",");
                    }

                    // Circle ids are quoted as string literals in the IN list, e.g. ('C1','C2').
                    whereAppend
                        .append("'" + circleAdaptor.getRecord(i).getField("RCC_ID").getString() + "'");
                }

                whereAppend.append("))");
            }

            if (startingDateHolder.value != null) {
                if (whereAppend.length() > 0) {
                    whereAppend.append(" AND ");
                }

                // The date is passed as yyyyMMdd text, e.g. 2 March 2020 becomes '20200302', and
                // converted back by $STRTODATE$.
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                whereAppend.append("(A.DOC_DATE >= $STRTODATE$('" +
                    df.format((Date) startingDateHolder.value) + "'))");
            }

            HashMap criteria = (HashMap) criteriaObject;
            // criteriaObject must be a HashMap; PROD_CODE and PROD_UID are optional and may be
            // absent.
            String prodCode = (String) criteria.get("PROD_CODE");
            String prodUID = (String) criteria.get("PROD_UID");

            // 商品编码可解析为 UID 时按 UID 查询
            if ((prodUID == null) && (prodCode != null)){
                ProductUIDParserHome uidPHome = (ProductUIDParserHome) WaiterFactory.getWaiter(ProductUIDParserHome.class);
                // parse returns a flag in element 0; when it is true, the product code is itself a
                // UID and the search switches to the UID table.
                String[] parsed = uidPHome.parse(prodCode);
                if (BoolStr.getBoolean(parsed[0])) {
                    prodUID = prodCode;
                }
            }

            // A UID search takes precedence over a code search; only one of the two named
            // parameters is ever added, and the binding below must follow the same choice.
            if (prodUID != null) {
                if (whereAppend.length() > 0) {
                    whereAppend.append(" AND ");
                }

                whereAppend
                    .append("EXISTS(SELECT 1 FROM CDO_UID U WHERE A.CDO_NUM = U.CDO_NUM AND U.PROD_UID = :PROD_UID)");
            }
            else if (prodCode != null) {
                if (whereAppend.length() > 0) {
                    whereAppend.append(" AND ");
                }

                whereAppend
                    .append("EXISTS(SELECT 1 FROM (CDO_DTL L INNER JOIN PRODUCT L1 ON (L.PROD_ID = L1.PROD_ID)) WHERE L.CDO_NUM = A.CDO_NUM AND L1.PROD_CODE = :PROD_CODE)");
            }

            // The where clause built above, the criteria and the mapping are combined here, and
            // rows are ordered by A.CDO_NUM.
            ProvideHelper.composeSql(_stm,
                "SELECT A.CDO_NUM, " +
                "A.DOC_DATE, " +
                "A.FSCL_DATE, " +
                "A.CUO_NUM, " +
                "A2.FCH_CODE, " +
                "A1.SHOP_ID AS SHOP_ID, " +
                "A11.UNIT_NUM AS SHOP_NUM, " +
                "A12.UNIT_NAME AS SHOP_NAME, " +
                "A1.UNIT_ID, " +
                "A1.RCC_ID, " +
                "A1.EX_SYS_ID, " +
                "A1.EX_CUO_NUM, " +
                "A1.EX_CUST_CODE, " +
                "A1.SRC_DOC_TYPE, " +
                "A1.SRC_DOC_UNIT_ID, " +
                "A1.SRC_DOC_NUM, " +
                "A1.CUST_ID, " +
                "A1.CUST_OWNER_ID, " +
                "A1.CARD_NUM, " +
                "A1.CUST_VALD, " +
                "A1.TTL_PAY_VAL, " +
                "A1.TTL_DELIV_VAL AS CUO_TTL_DELIV_VAL, " +
                "A1.TTL_RTN_VAL AS CUO_TTL_RTN_VAL, " +
                "A.DELIV_UNIT_ID, " +
                "A.DELIV_WAREH_ID, " +
                "D.UNIT_NUM AS DELIV_WAREH_NUM, " +
                "E.UNIT_NAME AS DELIV_WAREH_NAME, " +
                "C.UID_ADOPTED, " +
                "A.DELIV_FSCL_UNIT_ID, " +
                "F.UNIT_CODE AS DELIV_FSCL_UNIT_CODE, " +
                "F.UNIT_NAME AS DELIV_FSCL_UNIT_NAME, " +
                "A.REQD_DATE, " +
                "A.DELIV_WAY, " +
                "A.FCH_UNIT_ID, " +
                "A.FCH_SHOP_ID, " +
                "FC.UNIT_NUM AS FCH_SHOP_NUM, " +
                "FC1.UNIT_NAME AS FCH_SHOP_NAME, " +
                "A.FWDR_ID, " +
                "G.UNIT_NUM AS FWDR_NUM, " +
                "H.UNIT_NAME AS FWDR_NAME, " +
                "A.CUST_PSTD, " +
                "A.CUST_PVN, " +
                "A.CUST_CTY, " +
                "A.CUST_DIST, " +
                "A.CUST_ADDR, " +
                "A.CUST_COM, " +
                "A.CUST_NAME, " +
                "A.CUST_TEL_NUM, " +
                "A.CUST_MBL_NUM, " +
                "A.CRR_NUM, " +
                "A.CIV_NUM, " +
                "A.TTL_QTY, " +
                "A.TTL_VAL, " +
                "A.TTL_DELIV_QTY, " +
                "A.TTL_DELIV_VAL, " +
                "A.TTL_RTN_QTY, " +
                "A.TTL_RTN_VAL, " +
                "A.STL_TH_VAL, " +
                "A.PNT_PS, " +
                "A.OPR_ID, " +
                "I.PRSNL_NUM AS OPR_NUM, " +
                "J.FULL_NAME AS OPR_NAME, " +
                "A.OP_TIME, " +
                "A.CHKR_ID, " +
                "K.PRSNL_NUM AS CHKR_NUM, " +
                "L.FULL_NAME AS CHKR_NAME, " +
                "A.CHK_TIME, " +
                "A.EXTR_ID, " +
                "M.PRSNL_NUM AS EXTR_NUM, " +
                "N.FULL_NAME AS EXTR_NAME, " +
                "A.EXEC_TIME, " +
                "A.EFFECTIVE, " +
                "A.PROGRESS, " +
                "A.SUSPENDED, " +
                "A.CANCELLED, " +
                "A.FCH_CNCLD, " +
                "A.CPO_NUM, " +
                "A.RFS_KIND, " +
                "A.RFS_RSN, " +
                "A.RFS_DESC, " +
                "A.FRZ_WAREH_ID, " +
                "A.REMARKS " +
                "FROM ((((((((((((((((((CDO A " +
                "INNER JOIN CUO A1 ON (A.CUO_NUM = A1.CUO_NUM)) " +
                "LEFT OUTER JOIN CDO_FCD A2 ON (A.CDO_NUM = A2.CDO_NUM)) " +
                "LEFT OUTER JOIN SYS_UNIT_OWNER A11 ON (A1.UNIT_ID = A11.OWNER_ID AND A1.SHOP_ID = A11.UNIT_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT A12 ON (A1.SHOP_ID = A12.UNIT_ID)) " +
                "LEFT OUTER JOIN WAREH C ON (A.DELIV_WAREH_ID = C.WAREH_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (C.WAREH_ID = D.UNIT_ID AND C.OWNER_ID = D.OWNER_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT E ON (A.DELIV_WAREH_ID = E.UNIT_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_FSCL_UNIT_ID = F.UNIT_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT_OWNER FC ON (A.FCH_SHOP_ID = FC.UNIT_ID AND A.FCH_UNIT_ID = FC.OWNER_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT FC1 ON (A.FCH_SHOP_ID = FC1.UNIT_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.FWDR_ID = G.UNIT_ID AND A.DELIV_UNIT_ID = G.OWNER_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT H ON (A.FWDR_ID = H.UNIT_ID)) " +
                "LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (A.OPR_ID = I.PRSNL_ID AND A.DELIV_UNIT_ID = I.OWNER_ID)) " +
                "LEFT OUTER JOIN SYS_PRSNL J ON (A.OPR_ID = J.PRSNL_ID)) " +
                "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.CHKR_ID = K.PRSNL_ID AND A.DELIV_UNIT_ID = K.OWNER_ID)) " +
                "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) " +
                "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.EXTR_ID = M.PRSNL_ID AND A.DELIV_UNIT_ID = M.OWNER_ID)) " +
                "LEFT OUTER JOIN SYS_PRSNL N ON (A.EXTR_ID = N.PRSNL_ID)) ",
                whereAppend.toString(), "", "", "A.CDO_NUM", criteriaObject,
                dataMap);

            // Parameters are bound after composeSql because the statement only knows the named
            // parameters once the SQL is composed.
            if (prodUID != null) {
                _stm.setString("PROD_UID", prodUID);
            }
            else if (prodCode != null) {
                _stm.setString("PROD_CODE", prodCode);
            }

            RecordSetHelper.loadFromResultSet(_stm.executeQuery(), adaptor);
            _stm.close();

            // 返回
            return true;
        }
        catch (Exception e) {
            // 格式化异常信息
            ExceptionFormat.format(e, errorHolder);
        }

        // 失败
        return false;
    }

    /**
     * Saves a new delivery order from record sets [header, body, optional base UID], returns its
     * number in docNumHolder and, when requested, a snapshot of the saved sets; on failure the
     * transaction is marked for rollback.
     */
    public boolean add(Object refNumber, Object recordSets,
        VariantHolder<Object> docNumHolder, VariantHolder<Object> recordSetsSnapshotHolder,
        VariantHolder<String> errorHolder) {
        try {
            // 数据集合
            DeltaRecordSet deltaHeader = ((DeltaRecordSet[]) recordSets)[0];
            DeltaRecordSet deltaBody = ((DeltaRecordSet[]) recordSets)[1];
            // The base UID set is optional; arrays shorter than three elements are accepted.
            DeltaRecordSet deltaBaseUID = ((DeltaRecordSet[]) recordSets).length >= 3 ?
                ((DeltaRecordSet[]) recordSets)[2]: null;

            // 判断数据集合：必须为单条新增记录
            if ((deltaHeader.recordCount() != 1) ||
                (deltaHeader.getState(0) != 1)) {
                // Only a single newly inserted header row (state 1) is accepted.
                throw new IllegalArgumentException();
            }

            // 权限验证
            SysUserPaHome upmHome = (SysUserPaHome) WaiterFactory
                .getWaiter(SysUserPaHome.class);

            // The add permission is checked against the delivering warehouse of the new header.
            if (!upmHome.validate(
                null,
                "CUSTOMER_DELIVERY_ORDER_ADD",
                deltaHeader.getNewRecord(0).getField("DELIV_WAREH_ID")
                    .getNumber(), errorHolder)) {
                throw new Exception((String) errorHolder.value);
            }

            // 销售单编号
            String orderNum = deltaHeader.getNewRecord(0)
                .getField("CUO_NUM").getString();

            // 定义参数
            String docNum = null;

            // 处理单据编号
            if (refNumber == null) {
                // 生成编码
                SysRefNumberHome numberHome = (SysRefNumberHome) WaiterFactory
                    .getWaiter(SysRefNumberHome.class);
                // With no reference number supplied, one number is fetched from the CDO_NUM
                // sequence; otherwise the caller's number is used as given.
                docNum = (String) numberHome.fetch("CDO_NUM", null, 1);
            }
            else {
                // 外部参照
                docNum = (String) refNumber;
            }

            docNumHolder.value = docNum;

            // 当前时间
            Date now = ((SysInformationHome) WaiterFactory
                .getWaiter(SysInformationHome.class)).now();

            // 日期时间
            if (deltaHeader.getNewRecord(0).getField("DOC_DATE").isNull()) {
                // DOC_DATE defaults to the server time only when the client left it empty.
                deltaHeader.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }

            // 合计字段
            deltaHeader.getNewRecord(0).getField("TTL_QTY")
                .setNumber(java.math.BigDecimal.ZERO);
            // Totals are reset to zero whatever the client sent; TTL_QTY and TTL_VAL are
            // recomputed from the body below when it has rows.
            deltaHeader.getNewRecord(0).getField("TTL_VAL")
                .setNumber(java.math.BigDecimal.ZERO);
            deltaHeader.getNewRecord(0).getField("TTL_DELIV_QTY")
                .setNumber(java.math.BigDecimal.ZERO);
            deltaHeader.getNewRecord(0).getField("TTL_DELIV_VAL")
                .setNumber(java.math.BigDecimal.ZERO);
            deltaHeader.getNewRecord(0).getField("TTL_RTN_QTY")
                .setNumber(java.math.BigDecimal.ZERO);
            deltaHeader.getNewRecord(0).getField("TTL_RTN_VAL")
                .setNumber(java.math.BigDecimal.ZERO);

            // 操作员
            deltaHeader
                .getNewRecord(0)
                .getField("OPR_ID")
                .setNumber(
                    (java.math.BigDecimal) WaiterFactory.getSession().getContext()
                    .getTopic("USER_ID"));
            // Operator id, number and name are taken from the session and override client values.
            deltaHeader
                .getNewRecord(0)
                .getField("OPR_NUM")
                .setString(
                    (String) WaiterFactory.getSession().getContext()
                    .getTopic("USER_NUMBER"));
            deltaHeader
                .getNewRecord(0)
                .getField("OPR_NAME")
                .setString(
                    (String) WaiterFactory.getSession().getContext()
                    .getTopic("USER_NAME"));
            deltaHeader.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            // 是否有效
            deltaHeader.getNewRecord(0).getField("EFFECTIVE").setString(
                "F");
            // 工作进度
            deltaHeader.getNewRecord(0).getField("PROGRESS").setString(
                "PG");
            // 是否已挂起
            deltaHeader.getNewRecord(0).getField("SUSPENDED").setString(
                "F");
            // 是否已作废
            deltaHeader.getNewRecord(0).getField("CANCELLED").setString(
                "F");
            // 是否已前端作废
            deltaHeader.getNewRecord(0).getField("FCH_CNCLD").setString(
                "F");
            // 退货原因
            if (deltaHeader.getNewRecord(0).getField("RFS_RSN").isNull()) {
                // A null refusal reason is stored as an empty string.
                deltaHeader.getNewRecord(0).getField("RFS_RSN").setString("");
            }
            // 冻结仓库
            if (deltaHeader.getNewRecord(0).getField("FRZ_WAREH_ID")
                .isNull()) {
                // A missing freeze warehouse is stored as Global.UNKNOWN_ID rather than null.
                deltaHeader.getNewRecord(0).getField("FRZ_WAREH_ID")
                    .setNumber(Global.UNKNOWN_ID);
            }

            // 获取销售单工作进度
            String progress = "";
            // If the sales order row is not found, progress stays "" and remarks stay null, so
            // allocation below is skipped.
            String remarks = null;
            NamedStatement _stm = new NamedStatement(TxUnit.getConnection());
            _stm.prepare("SELECT PROGRESS, REMARKS FROM CUO WHERE CUO_NUM = :CUO_NUM");
            _stm.setString("CUO_NUM", orderNum);

            ResultSet _rst = _stm.executeQuery();

            if (_rst.next()) {
                progress = _rst.getString("PROGRESS");
                remarks = _rst.getString("REMARKS");
            }

            _rst.close();

            // 生成头记录
            ResolveHelper resolveHelper = new ResolveHelper();
            // The helper shares the transaction connection, so the header, body and UID rows
            // commit or roll back together.
            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "CDO";
            // The listener gets the sales order's remarks for the header and the sales order
            // number for the body.
            resolveHelper.listener = new AdjustAdapter("CDO", remarks);
            resolveHelper.option = 1;

            HashMap fkValues = new HashMap();
            fkValues.put("CDO_NUM", docNum);
            // CDO_NUM is supplied as a foreign key value so the saved rows carry the generated
            // document number.
            resolveHelper.foreignKeyValues = fkValues;
            resolveHelper.save(deltaHeader);

            // 生成身体记录
            if (deltaBody.recordCount() > 0) {
                resolveHelper.table = "CDO_DTL";
                resolveHelper.listener = new AdjustAdapter("CDO_DTL", orderNum);
                resolveHelper.save(deltaBody);

                // 汇总
                ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"),
                    new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL"),
                };
                // Sums body QTY and VAL for the CDO table, e.g. lines of 2 and 3 give TTL_QTY 5,
                // then write them back onto the header record.
                Object[] aggregated = resolveHelper.aggregate(aggregates, "CDO");

                if (deltaHeader.recordCount() == 1) {
                    deltaHeader.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) aggregated[0]);
                    deltaHeader.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) aggregated[1]);
                }
            }

            //需要删除listener
            resolveHelper.listener = null;
            // 生成基础UID子记录
            if ((deltaBaseUID != null) && (deltaBaseUID.recordCount() > 0)) {
                resolveHelper.table = "CDO_UID";
                resolveHelper.save(deltaBaseUID);
            }

            // 销售单进度为 SB 时开始配货
            if (progress.equals("SB")) {
                CustomerOrderHome couHome = (CustomerOrderHome) WaiterFactory
                    .getWaiter(CustomerOrderHome.class);

                if (!couHome.startAdmeasure(orderNum, errorHolder)) {
                    throw new Exception((String) errorHolder.value);
                }
            }

            // 关闭
            _stm.close();

            // 记录快照
            if (recordSetsSnapshotHolder != null) {
                // The snapshot always has three sets; the third stays empty when no base UID set
                // was given.
                DeltaRecordSet[] snapshot = new DeltaRecordSet[] {
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet()};
                RecordSetHelper.saveToDeltaRecordSet(deltaHeader, snapshot[0]);
                RecordSetHelper.saveToDeltaRecordSet(deltaBody, snapshot[1]);

                // 基础UID记录
                if (deltaBaseUID != null) {
                    RecordSetHelper.saveToDeltaRecordSet(deltaBaseUID, snapshot[2]);
                }

                recordSetsSnapshotHolder.value = snapshot;
            }

            // 返回
            return true;
        }
        catch (Exception e) {
            // 格式化异常信息
            ExceptionFormat.format(e, errorHolder);
        }

        // 事务回滚
        TxUnit.setRollback();

        // 失败
        return false;
    }
}
