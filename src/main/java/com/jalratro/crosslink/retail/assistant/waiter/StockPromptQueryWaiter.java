/*
 * Lists warehouse stock rows filtered by product code, product class and warehouse numbers, in one
 * of two ways chosen by the OFFLINE system parameter. When OFFLINE is true, the caller's
 * STOCK_PROMPT_QUERY right is validated locally and the same query is forwarded over RMI to the
 * center system, with the session's USER_ID and OWNER_ID added to the condition map. Otherwise a
 * SQL WHERE clause is built up step by step in extra and narrowed by the warehouse rights that
 * SysUserPaHome.examine reports. The rows are then loaded into the RecordSet the caller placed in
 * data. Both overloads report failure as false plus text in message.
 */
package com.jalratro.crosslink.retail.assistant.waiter;

import com.jalratro.crosslink.retail.assistant.homeintf.StockPromptQueryHome;
import com.jalratro.crosslink.retail.assistant.intf.StockPromptQuery;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Agency;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.util.HashMap;

public class StockPromptQueryWaiter implements StockPromptQueryHome {

    /**
     * Wraps the two arguments in a condition map for the map overload. PROD_CLS_CODE is absent, so
     * no class filter applies. A null or empty value skips its own filter.
     */
    @Override
    public boolean list(String prodCode, String warehNum,
            VariantHolder<Object> data, VariantHolder<String> message) {
        HashMap params = new HashMap();
        params.put("PROD_CODE", prodCode);
        params.put("WAREH_NUM", warehNum);
        return list(params, data, message);
    }

    @Override
    public boolean list(HashMap<String, Object> params,
            VariantHolder<Object> data, VariantHolder<String> message) {
        try {
            SysParameterHome sysParameter = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            if (BoolStr.getBoolean(sysParameter.getValue("OFFLINE"))) {
                SysUserPaHome userPa = WaiterFactory
                        .getWaiter(SysUserPaHome.class);
                if (!userPa.validate(null, "STOCK_PROMPT_QUERY",
                        Global.UNKNOWN_ID, message)) {
                    throw new Exception(message.value);
                }
                String centerAgentName = sysParameter
                        .getValue("CENTER_SYSTEM_AGENT_NAME");
                // The session is borrowed from Agency under the configured agent name and handed
                // back in the finally block, even when the remote call fails.
                ClientSession session = Agency.getSession(centerAgentName);
                try {
                    RMIProxy proxy = new RMIProxy(session);
                    StockPromptQuery query = proxy
                            .newStub(StockPromptQuery.class);
                    // These entries are added to the caller's own map, so that map is changed
                    // after the call. The non-OFFLINE branch reads USER_ID and OWNER_ID from the
                    // map only when its session is a service link.
                    params.put("USER_ID", (BigDecimal) WaiterFactory
                            .getSession().getContext()
                            .getTopic("USER_ID"));
                    params.put("OWNER_ID", (BigDecimal) WaiterFactory
                            .getSession().getContext()
                            .getTopic("OWNER_ID"));
                    if (!query.list(params, data, message)) {
                        throw new RemoteException(message.value);
                    }
                } finally {
                    Agency.returnSession(centerAgentName, session);
                }
            } else {
                // data must already hold a RecordSet, because the rows are loaded into that object
                // rather than into a new one.
                RecordSet result = (RecordSet) data.value;
                String prodCode = (String) params.get("PROD_CODE");
                String prodClsCode = (String) params.get("PROD_CLS_CODE");
                String warehNum = (String) params.get("WAREH_NUM");
                BigDecimal userId = null;
                BigDecimal ownerId = null;
                // 仅服务链接时采用显式传入的用户和货主
                if (WaiterFactory.getSession().isServiceLink()) {
                    userId = (BigDecimal) params.get("USER_ID");
                    ownerId = (BigDecimal) params.get("OWNER_ID");
                }
                String extra = "";

                // For ordinary sessions, and for service links that sent no ids, the user and
                // owner come from the session context.
                if (userId == null) {
                    userId = (BigDecimal) WaiterFactory.getSession()
                            .getContext().getTopic("USER_ID");
                }

                if (ownerId == null) {
                    ownerId = (BigDecimal) WaiterFactory.getSession()
                            .getContext().getTopic("OWNER_ID");
                }

                // The owner condition is always written, so every later condition is joined with "
                // AND ". For example, ownerId 5 gives "Z.OWNER_ID = 5".
                extra = "Z.OWNER_ID = " + ownerId;

                // For example, "W1;W2" after the owner condition gives "Z.OWNER_ID = 5 AND (
                // C.UNIT_NUM = 'W1' OR  C.UNIT_NUM = 'W2')". Each number has its single quotes
                // doubled before it is placed inside the quoted literal.
                if (warehNum != null && warehNum.length() > 0) {
                    if (extra.length() > 0) {
                        extra += " AND ";
                    }
                    String warehCond = extra;
                    warehCond += "(";
                    String[] warehNums = warehNum.split(String.valueOf(';'));
                    for (int i = 0; i < warehNums.length; i++) {
                        if (i > 0) {
                            warehCond += " OR ";
                        }
                        warehCond += " C.UNIT_NUM = '"
                                + warehNums[i].replace("'", "''") + "'";
                    }
                    warehCond += ")";
                    extra = warehCond;
                }

                // The class filter and the product code filter below follow the same pattern:
                // quotes are doubled and the condition is joined with " AND ".
                if (prodClsCode != null && prodClsCode.length() > 0) {
                    if (extra.length() > 0) {
                        extra += " AND ";
                    }

                    String prodClsCond = extra;
                    prodClsCond += "F.PROD_CLS_CODE = " + "'"
                            + prodClsCode.replace("'", "''") + "'";

                    extra = prodClsCond;
                }

                if (prodCode != null && prodCode.length() > 0) {
                    if (extra.length() > 0) {
                        extra += " AND ";
                    }

                    String prodCodeCond = extra;
                    prodCodeCond += "E.PROD_CODE = " + "'"
                            + prodCode.replace("'", "''") + "'";

                    extra = prodCodeCond;
                }

                // 服务链接时显式传入用户和货主
                Object[] args = null;
                // args stays null for ordinary sessions. For a service link, the resolved user and
                // owner ids go to examine, the same ids used in the owner filter.
                if (WaiterFactory.getSession().isServiceLink()) {
                    args = new Object[] { userId, ownerId };
                }
                // After examine, allFlag is read as a Boolean saying whether every warehouse is
                // allowed, and warehIdsHolder as the BigDecimal array of permitted warehouse ids.
                VariantHolder allFlag = new VariantHolder();
                VariantHolder warehIdsHolder = new VariantHolder();
                SysUserPaHome userPa = WaiterFactory
                        .getWaiter(SysUserPaHome.class);
                if (!userPa.examine(args, "STOCK_PROMPT_QUERY", allFlag,
                        warehIdsHolder, message)) {
                    throw new Exception(message.value);
                }
                // 如果设置过数据权限讲根据权限处理
                if (!(Boolean) allFlag.value) {
                    String warehIds = "";
                    BigDecimal[] warehIdArr = (BigDecimal[]) warehIdsHolder.value;
                    if (warehIdArr.length > 0) {
                        for (BigDecimal warehId : warehIdArr) {
                            if (warehIds.length() > 0) {
                                warehIds += ",";
                            }

                            warehIds += warehId.toPlainString();
                        }
                        if (extra.length() > 0) {
                            extra += " AND ";
                        }

                        String warehIdCond = extra;
                        warehIdCond += "A.WAREH_ID IN (" + warehIds + ")";
                        extra = warehIdCond;
                    } else {
                        extra = "1 = 2";
                    }
                }
                // 如果审查后还是没权限的话，就看不到任何数据啦
                if (extra.length() == 0) {
                    extra += "1 = 2";
                }
                // The query joins stock to its warehouse, the warehouse's unit name, the unit
                // number registered for that owner, the product, and its class. QTY_ACBL is stock
                // on hand minus committed quantity. Rows are sorted by warehouse number, then by
                // product code.
                NamedStatement statement = new NamedStatement(
                        TxUnit.getConnection());
                statement
                        .prepare("SELECT A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME,"
                                + " A.PROD_ID, E.PROD_CODE, E.INNER_BC, E.INTL_BC, F.PROD_NAME, "
                                + "E.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_CAT_ID, F.BRAND_ID, F.SPEC_GRP_ID, "
                                + "E.COLOR_ID, E.SPEC_ID, E.EDITION, A.STK_ON_HAND, "
                                + "A.QTY_EXPD, A.QTY_IN_TRAN, A.QTY_BKD, A.QTY_CMTD, A.QTY_HLDN, (A.STK_ON_HAND - A.QTY_CMTD) AS QTY_ACBL, A.QTY_AST, "
                                + "A.QTY_BXD, A.QTY_PCKD "
                                + "FROM (((((WAREH_STK A INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID = C.UNIT_ID)) "
                                + "INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) "
                                + "WHERE " + extra
                                + " ORDER BY C.UNIT_NUM, E.PROD_CODE");
                // The result set is read into the caller's RecordSet through RecordSetHelper.
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        result);
                statement.close();
            }
            return true;
        } catch (Exception e) {
            // Any failure, including a refused right or a false remote result, becomes text in
            // message and a false return.
            ExceptionFormat.format(e, message);
            return false;
        }

    }

}
