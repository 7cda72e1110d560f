package com.jalratro.crosslink.purchase.application.waiter;
import com.jalratro.crosslink.purchase.application.homeintf.PurchaseApplicationHome;
import com.jalratro.crosslink.sales.application.homeintf.SalesApplicationHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * <p>Description: 采购申请单据</p>
 */
public class PurchaseApplicationWaiter implements PurchaseApplicationHome {
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(PurchaseApplicationWaiter.class.
            getPackage().getName() + ".Res");

    /**
     * 获取待办业务数据数量
     *
     * @param favorId 授权识别
     * @param todoId  待办识别
     * @param oids    业务数据识别表
     * @param count   待办业务数据数量
     * @param filter  业务数据过滤条件
     * @param token   用于后继调用的令牌数据
     */
    public boolean enquireTodo(Object favorId, String todoId, BigDecimal[] oids, VariantHolder<Integer> count,
                               VariantHolder<String>
                                       filter, VariantHolder<String> token) {
        try {
            // favorId is an array whose second element is the purchaser unit id; only PUA rows of
            // that unit are counted.
            BigDecimal vendeeId = (BigDecimal) ( (Object[]) favorId)[1];
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            ConditionTree tree = new ConditionTree();
            tree.setRoot(new ConditionJointNode("AND"));
            if (todoId.endsWith("TO_CONFIRM")) {
                ConditionLeafNode node = new ConditionLeafNode("PROGRESS", 22, "=");
                node.setString("PG");
                tree.addChildLast(tree.getRoot(), node);
            } else if (todoId.endsWith("TO_CHECK")) {
                ConditionLeafNode node = new ConditionLeafNode("PROGRESS", 22, "=");
                node.setString("CN");
                tree.addChildLast(tree.getRoot(), node);
            } else {
                ConditionLeafNode node = new ConditionLeafNode("PROGRESS", 22, "ISN");
                tree.addChildLast(tree.getRoot(), node);
            }
            ConditionLeafNode node = new ConditionLeafNode("CANCELLED", 22, "=");
            node.setString("F");
            tree.addChildLast(tree.getRoot(), node);
            ConditionLeafNode node1 = new ConditionLeafNode("SUSPENDED", 22, "=");
            node1.setString("F");
            tree.addChildLast(tree.getRoot(), node1);
            HashMap map = new HashMap();
            map.put("filter", tree);

            ProvideHelper.composeSql(stmt,"SELECT COUNT(*) AS CNT FROM PUA","UNIT_ID = :UNIT_ID","","","",map,null);
            stmt.setBigDecimal("UNIT_ID", vendeeId);

            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                count.value = rs.getInt("CNT");
            } else {
                count.value = 0;
            }
            stmt.close();
            // The marshalled tree goes back to the caller as filter so the same conditions can
            // select the rows; the UNIT_ID condition is not part of it.
            filter.value = new String(tree.marshal());

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * 枚举超采数据列表
     *
     * @param favorId  授权识别
     * @param result   将结果列表写入指定的记录集对象中
     * @param errorMsg 错误信息
     */
    public boolean listCandidate(Object favorId, VariantHolder<Object> result,VariantHolder<String> errorMsg)
            throws RemoteException {
        try {
            // result.value must already hold a RecordSet; the query rows are loaded into it.
            RecordSet recordSet = (RecordSet) result.value;
            HashMap map = new HashMap();
            // 表字段映射表
            map.put("PSX_NUM", "A.PSX_NUM");
            map.put("DOC_DATE", "A.DOC_DATE");
            map.put("VENDER_ID", "A.VENDER_ID");
            map.put("VENDER_CODE", "B.UNIT_CODE");
            map.put("VENDER_NUM", "A1.UNIT_NUM");
            map.put("VENDER_NAME", "B.UNIT_NAME");
            map.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
            map.put("RCV_WAREH_NUM", "C.UNIT_NUM ");
            map.put("RCV_WAREH_NAME", "D.UNIT_NAME");
            map.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
            map.put("DELIV_WAREH_NUM", "E.UNIT_NUM");
            map.put("DELIV_WAREH_NAME", "F.UNIT_NAME");
            map.put("TTL_QTY", "A.TTL_QTY");
            map.put("TTL_BOX", "A.TTL_BOX");
            map.put("TTL_VAL", "A.TTL_VAL");
            map.put("TTL_TAX", "A.TTL_TAX");
            map.put("TTL_MKV", "A.TTL_MKV");
            map.put("REMARKS", "A.REMARKS");

            String sql =
                "SELECT A.PSX_NUM, A.DOC_DATE, A.VENDER_ID, B.UNIT_CODE AS VENDER_CODE, B.UNIT_NAME AS VENDER_NAME, "
                +
                "A1.UNIT_NUM AS VENDER_NUM, " +
                " A.RCV_WAREH_ID, C.UNIT_NUM AS RCV_WAREH_NUM, D.UNIT_NAME AS RCV_WAREH_NAME, A.DELIV_WAREH_ID, " +
                "E.UNIT_NUM AS DELIV_WAREH_NUM, F.UNIT_NAME AS DELIV_WAREH_NAME, A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, " +
                "A.TTL_MKV, A.REMARKS FROM ((((((((PSX A LEFT OUTER JOIN SYS_UNIT B ON (A.VENDER_ID = B.UNIT_ID)) " +
                "LEFT OUTER JOIN WAREH D1 ON (A.RCV_WAREH_ID = D1.WAREH_ID)) LEFT OUTER JOIN " +
                "SYS_UNIT_OWNER C ON (D1.OWNER_ID = C.OWNER_ID AND D1.WAREH_ID = C.UNIT_ID)) LEFT OUTER JOIN " +
                "SYS_UNIT D ON (A.RCV_WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN " +
                "WAREH F1 ON (A.DELIV_WAREH_ID = F1.WAREH_ID)) LEFT OUTER JOIN " +
                "SYS_UNIT_OWNER E ON (F1.OWNER_ID = E.OWNER_ID AND F1.WAREH_ID = E.UNIT_ID)) " +
                "LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_WAREH_ID = F.UNIT_ID)) LEFT OUTER JOIN " +
                "SYS_UNIT_OWNER A1 ON (A.VENDEE_ID = A1.OWNER_ID AND A.VENDER_ID = A1.UNIT_ID))" ;

            String vder_osch_data_privilege = ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class)).
                getValue(
                    "PURCHASE_DATA_PRIVILEGE_FIELD");

            StringBuffer privWhere = new StringBuffer();
            VariantHolder holder = new VariantHolder();
            VariantHolder unitIds = new VariantHolder();
            SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.examine(null, "PURCHASE_APPLICATION_VIEW", holder, unitIds, errorMsg)) {
                throw new Exception( (String) errorMsg.value);
            }
            // A false holder means the user is limited to the units in unitIds; true leaves
            // privWhere empty so no unit filter applies. Example: ids 101 and 205 in VENDER mode
            // give "(A.VENDER_ID IN (101,205)) AND ".
            if (!(Boolean) holder.value) {
                BigDecimal[] oids = (BigDecimal[]) unitIds.value;
                if (privWhere.length() > 0) {
                    privWhere.append(" AND ");
                }
                StringBuffer where = new StringBuffer();
                for (int i = 0; i < oids.length; i++) {
                    if (i > 0) {
                        where.append(",");
                    }
                    where.append(oids[i]);
                }
                privWhere.append("(");
                if (vder_osch_data_privilege.equals("VENDER")) {
                    privWhere.append("A.VENDER_ID IN (");
                    privWhere.append(where + ")");
                } else if (vder_osch_data_privilege.equals("WAREHOUSE")) {
                    privWhere.append("A.RCV_WAREH_ID IN (");
                    privWhere.append(where + ")");
                } else if (vder_osch_data_privilege.equals("VENDER AND WAREHOUSE")) {
                    privWhere.append("A.VENDER_ID IN (");
                    privWhere.append(where + ") ");
                    privWhere.append("AND A.RCV_WAREH_ID IN (");
                    privWhere.append(where + ")");
                } else {
                    privWhere.append("A.VENDER_ID IN (");
                    privWhere.append(where + ") ");
                    privWhere.append("OR A.RCV_WAREH_ID IN (");
                    privWhere.append(where + ")");
                }
                privWhere.append(")");
                // The trailing AND joins this block to the fixed conditions below, so privWhere
                // must be either empty or end with AND.
                privWhere.append(" AND ");
            }

            // Candidates are PSX rows of the session owner with VDE_INVD T, not yet turned into an
            // application (PUA_GEN F), at progress CN and not cancelled; confirmCandidate matches
            // on the same PUA_GEN and PROGRESS values.
            String constWhere = privWhere.toString()
                + "A.VENDEE_ID = :VENDEE_ID AND A.VDE_INVD = :VDE_INVD AND " +
                "A.PUA_GEN = :PUA_GEN AND A.PROGRESS = :PROGRESS AND A.CANCELLED = :CANCELLED";

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // The map turns result field names into qualified columns so conditions carried by
            // favorId resolve against the joined tables; rows are ordered by PSX_NUM.
            ProvideHelper.composeSql(stmt, sql, constWhere, "", "",
                                     "PSX_NUM", favorId, map);
            stmt.setBigDecimal("VENDEE_ID",
                               (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            stmt.setString("VDE_INVD","T");
            stmt.setString("PUA_GEN", "F");
            stmt.setString("PROGRESS", "CN");
            stmt.setString("CANCELLED", "F");

            ResultSet rs = stmt.executeQuery();
            RecordSetHelper.loadFromResultSet(rs , recordSet);

            return true;
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, errorMsg);
            return false;
        }
    }

    /**
     * 确认枚举的采购申请单据,返回鍵值数据
     *
     * @param outerId 外部识别数据标识
     * @param key     复合键值数据
     */
    public boolean confirmCandidate(Object outerId, VariantHolder<Object> key,VariantHolder<String> errorMsg)
            throws RemoteException {
        try {
            String psxNum = (String) outerId;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare(
                "UPDATE PSX SET PUA_GEN = :NEW_PUA_GEN, VDE_INVD = :NEW_VDE_INVD WHERE PSX_NUM = :PSX_NUM AND " +
                "PROGRESS = :PROGRESS AND PUA_GEN = :PUA_GEN");
            stmt.setString("NEW_PUA_GEN", "T");
            stmt.setString("NEW_VDE_INVD", "T");
            stmt.setString("PSX_NUM", psxNum);
            stmt.setString("PROGRESS", "CN");
            stmt.setString("PUA_GEN", "F");
            // The update only matches a PSX row still at progress CN with PUA_GEN F, so a zero
            // count means the document was already turned into an application or has moved on;
            // this guard keeps one PSX from producing two applications.
            if (stmt.executeUpdate() == 0) { // 更新采购单据状态
                throw new IllogicException(MessageFormat.format(resourceBundle.getString("MSG_PUA_GENERATING_FAILED"),
                    psxNum));
            }

            stmt.prepare(
                "SELECT A.VENDER_ID, A.VENDEE_ID, A.RCV_WAREH_ID, B.PUA_TYPE FROM PSX A LEFT OUTER JOIN " +
                "PUA_TYPE B ON (A.PSX_TYPE = B.PSX_TYPE) WHERE PSX_NUM = :PSX_NUM");
            stmt.setString("PSX_NUM", psxNum);
            ResultSet rs = stmt.executeQuery();
            // The row exists because the update above just matched it.
            rs.next();
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal receivingWarehouseId = rs.getBigDecimal("RCV_WAREH_ID");
            String puaType = rs.getString("PUA_TYPE");
            rs.close();
            // Without a vender or a PUA_TYPE mapped from the PSX_TYPE no application is created;
            // the exception makes the catch roll back the status update too.
            if (venderId == null || puaType == null) {
                throw new IllogicException(MessageFormat.format(resourceBundle.getString("MSG_PUA_GENERATING_FAILED"),
                    psxNum));
            }

            SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
            String vder_osch_data_privilege = sysParameterHome.
                getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
            SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
            if (vder_osch_data_privilege.equals("VENDER")) {
                if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD", venderId, errorMsg)) {
                    throw new Exception( (String) errorMsg.value);
                }
            } else if (vder_osch_data_privilege.equals("WAREHOUSE")) {
                if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD",
                                            receivingWarehouseId, errorMsg)) {
                    throw new Exception( (String) errorMsg.value);
                }
            } else if (vder_osch_data_privilege.equals("VENDER AND WAREHOUSE")) {
                // Both the vender and the receiving warehouse must pass; the first failing check
                // stops evaluation and its message is thrown.
                if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD", venderId, errorMsg)
                    ||
                    !sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD",
                                            receivingWarehouseId, errorMsg)) {
                    throw new Exception( (String) errorMsg.value);
                }
            } else {
                // In the default mode the user needs the add right on either the vender or the
                // receiving warehouse; the call is rejected only when both checks fail, and
                // errorMsg then holds the message from the warehouse check.
                if (!sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD", venderId, errorMsg)
                    &&
                    !sysUserPaHome.validate(null, "PURCHASE_APPLICATION_ADD",
                                            receivingWarehouseId, errorMsg)) {
                    throw new Exception( (String) errorMsg.value);
                }
            }

            SysRefNumberHome sysRefNumberHome = (SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class);
            String puaNum = "";
            // When this parameter is true the application reuses the PSX number; otherwise a new
            // number is fetched from the PUA_NUM sequence of the vendee.
            boolean puaSharePosNum = BoolStr.getBoolean(
                sysParameterHome.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));
            if (puaSharePosNum) {
                puaNum = psxNum; // 与超采单共用单据号
            } else {
                // A PSX without vendee falls back to the session owner, so both the number
                // sequence and the UNIT_ID of the new row have an owner.
                if (vendeeId == null) {
                    vendeeId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
                }
                puaNum = (String) sysRefNumberHome.fetch("PUA_NUM", vendeeId, 1);
            }

            // The key layout is {vendeeId, puaNum}, the same one getKeyByInnerId returns and
            // getPeerKey reads.
            Object[] newKey = {
                vendeeId, puaNum};
            key.value = newKey;

            stmt.prepare(
                "INSERT INTO PUA (UNIT_ID, PUA_NUM, PSX_NUM, PUA_TYPE, SUSPENDED) VALUES (:UNIT_ID, :PUA_NUM, " +
                ":PSX_NUM, :PUA_TYPE, :SUSPENDED)");
            stmt.setBigDecimal("UNIT_ID", vendeeId);
            stmt.setString("PUA_NUM", puaNum);
            stmt.setString("PSX_NUM", psxNum);
            stmt.setString("PUA_TYPE", puaType); // 将采购对应单据的采购类型存放于采购单
            stmt.setString("SUSPENDED", "F");
            stmt.executeUpdate();

            return true;
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, errorMsg);
            // Rolls back the whole transaction, including the PUA_GEN and VDE_INVD update on PSX.
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * 用于根据内部识别获取采购申请鍵值
     *
     * @param id 内部识别
     * @return 复合键值数据, 不合法时返回null
     */
    public Object getKeyByInnerId(Object id) throws RemoteException { //获取内部单据鍵值
        try {
            // Stays null when no PUA row references this PSX number.
            Object[] key = null;

            String psxNum = (String) id; //超卖单号
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("SELECT UNIT_ID, PUA_NUM FROM PUA WHERE PSX_NUM = :PSX_NUM");
            stmt.setString("PSX_NUM", psxNum);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                BigDecimal vendeeId = rs.getBigDecimal("UNIT_ID");
                String puaNum = rs.getString("PUA_NUM");
                Object[] newKey = {
                    vendeeId, puaNum};
                key = newKey;
            }
            rs.close();
            stmt.close();

            return key;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * 用于根据外部鍵值获取本系统对应接口鍵值
     *
     * @param key 复合键值数据
     * @return 本系统对应接口鍵值, 不合法时返回null
     */
    public Object getPeerKey(Object key) throws RemoteException { //获取外部单据鍵值
        try {
            Object newKey = null;

            // key[0] is the unit id and key[1] the application number.
            BigDecimal vendeeId = (BigDecimal) ( (Object[]) key)[0];
            String puaNum = (String) ( (Object[]) key)[1];
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("SELECT PSX_NUM FROM PUA WHERE UNIT_ID = :UNIT_ID AND PUA_NUM = :PUA_NUM");
            stmt.setBigDecimal("UNIT_ID", vendeeId);
            stmt.setString("PUA_NUM", puaNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            String psxNum = rs.getString("PSX_NUM");
            rs.close();
            // The PSX number is handed to the sales side to get its key; any failure here returns
            // null.
            newKey = ((SalesApplicationHome) WaiterFactory.getWaiter(SalesApplicationHome.class)).getKeyByInnerId(psxNum);

            return newKey;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * 用于获取与本系统对应接口类型
     *
     * @return 本系统对应接口类型
     */
    public String getPeerType() throws RemoteException { //获取外部单据类型
        // Peer documents of purchase applications are of type SLA.
        return "SLA";
    }

    /**
     * 供应商确认了与采购申请对应的销售单
     *
     * @param key	PSX 单据号
     */
    public boolean venderChecked(Object key, VariantHolder<String> errorMsg) {
        try {
            String psxNum = (String)key;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare(
                    "SELECT B.UNIT_ID, B.PUA_NUM, A.PUA_AUTO_CHK, A.PROGRESS FROM (PSX A INNER JOIN PUA B ON (A.PSX_NUM = B.PSX_NUM)) WHERE A.PSX_NUM = :PSX_NUM");
            stmt.setString("PSX_NUM", psxNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            boolean autoCheck = BoolStr.getBoolean(rs.getString("PUA_AUTO_CHK"));
            String progress = rs.getString("PROGRESS");
            BigDecimal vendeeId = rs.getBigDecimal("UNIT_ID");
            String puaNum = rs.getString("PUA_NUM");
            rs.close();
            Object[] newKey = { vendeeId, puaNum };
            // Only a PSX at progress RK is acted on; with PUA_AUTO_CHK set the application is
            // checked at once, otherwise the vendee gets a message keyed as
            // "UNIT_ID=...;PUA_NUM=...".
            if (progress.equals("RK")) {
                if (autoCheck) { //自动确认
                    if (!((PurchaseApplicationHome)WaiterFactory.getWaiter(PurchaseApplicationHome.class)).check(
                            newKey, null, errorMsg)) {
                        // A failed check throws so the catch formats the message and rolls back.
                        throw new Exception((String)errorMsg.value);
                    }
                } else { //发送待办, 通知采购方确认
                    ((SysMessageHome)WaiterFactory.getWaiter(SysMessageHome.class)).broadcast(
                            "PURCHASE_APPLICATION_VENDER_CHECKED",
                            vendeeId,
                            Global.UNKNOWN_ID,
                            new Object[]{puaNum},
                            "UNIT_ID=" + vendeeId + ";PUA_NUM=" + puaNum);
                }
            }
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * 供应商取消确认了与采购申请对应的销售单
     *
     * @param key	PSX 单据号
     */
    public boolean venderUnchecked(Object key, VariantHolder<String> errorMsg) {
        try {
            String psxNum = (String)key;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare(
                    "SELECT B.UNIT_ID, B.PUA_NUM, A.PUA_AUTO_CHK, A.PROGRESS FROM (PSX A INNER JOIN PUA B ON (A.PSX_NUM = B.PSX_NUM)) WHERE A.PSX_NUM = :PSX_NUM");
            stmt.setString("PSX_NUM", psxNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            boolean autoCheck = BoolStr.getBoolean(rs.getString("PUA_AUTO_CHK"));
            String progress = rs.getString("PROGRESS");
            BigDecimal vendeeId = rs.getBigDecimal("UNIT_ID");
            String puaNum = rs.getString("PUA_NUM");
            rs.close();
            Object[] newKey = { vendeeId, puaNum };
            // Only an auto checked application with the PSX at EK is unchecked; in every other
            // case nothing changes and true is returned.
            if (autoCheck && progress.equals("EK")) {
                if (!((PurchaseApplicationHome)WaiterFactory.getWaiter(PurchaseApplicationHome.class)).uncheck(
                        newKey, null, errorMsg)) {
                    throw new Exception((String)errorMsg.value);
                }
            }
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * 供应商结束了与采购申请对应的销售单
     *
     * @param key	PSX 单据号
     */
    public boolean venderClosed(Object key, VariantHolder<String> errorMsg) {
        // Closing on the vender side needs no change here; always reports success.
        return true;
    }

    /**
     * 供应商重用了之前已结束的与采购申请对应的销售单
     *
     * @param key	PSX 单据号
     */
    public boolean venderReused(Object key, VariantHolder<String> errorMsg) {
        // Reuse on the vender side needs no change here; always reports success.
        return true;
    }

    /**
     * 供应商作废了与采购申请对应的销售单
     *
     * @param key	PSX 单据号
     */
    public boolean venderAbolished(Object key, VariantHolder<String> errorMsg) {
        // Abolishing on the vender side needs no change here; always reports success.
        return true;
    }
}
