/*
 * Reads rows of SD_STK_BXI joined to their product class and, when present, their SAT row, through
 * one shared SELECT text. get fetches the single row matching a five-part key on the current
 * transaction connection and either loads it into the caller's record set or only reports whether
 * it exists, writing a not-found message on a miss. list requires the SD-BALANCE attribute and the
 * SD_STOCK_BXI_VIEW permission, then lets ProvideHelper add the caller's filters on top of a fixed
 * UNIT_ID condition taken from the session's OWNER_ID. get rethrows failures as RemoteException,
 * while list reports them in message and returns false.
 */
package com.jalratro.crosslink.sdbalance.balance.waiter;

import com.jalratro.crosslink.sdbalance.balance.homeintf.SdStockHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SdStockBxiWaiter implements SdStockHome {
    /**
     * The INNER JOIN drops stock rows whose PROD_CLS_ID has no product class, while the LEFT OUTER
     * JOIN keeps rows without a SAT match and returns SAT_NUM as null for them. Both methods
     * append their own WHERE clause to this text.
     */
    private static final String STOCK_BXI_BASE_QUERY = "SELECT " +
            "A.UNIT_ID, " +
            "A.PROD_CLS_ID, " +
            "B.PROD_CLS_CODE, " +
            "B.PROD_NAME, " +
            "A.COLOR_ID, " +
            "A.EDITION, " +
            "B.SPEC_GRP_ID, " +
            "A.EGN_STR, " +
            "A.SAT_ID, " +
            "D.SAT_NUM, " +
            "A.BOX " +
            "FROM ((SD_STK_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
            "LEFT OUTER JOIN SAT D ON (A.SAT_ID = D.SAT_ID))";

    /**
     * key must be an Object[] whose first five elements are unit, product class and colour IDs as
     * BigDecimal, then EDITION and EGN_STR as String; any other shape fails in the casts and
     * surfaces as RemoteException from the catch.
     */
    public boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) (((Object[]) key)[0]);
            BigDecimal prodClsId = (BigDecimal) (((Object[]) key)[1]);
            BigDecimal colorId = (BigDecimal) (((Object[]) key)[2]);
            String edition = (String) (((Object[]) key)[3]);
            String egnStr = (String) (((Object[]) key)[4]);
            //<editor-fold defaultstate="collapsed" desc="初始化数据集">
            if (data != null && data.value == null) {
                data.value = new TransientRecordSet();
            }
            // A null data means an existence check only, so no record set is used and the row
            // itself is discarded.
            RecordSet recordSet = data != null ? (RecordSet) data.value : null;
            //</editor-fold>
            NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
            namedStatement
                    .prepare(STOCK_BXI_BASE_QUERY + " " +
                            "WHERE A.UNIT_ID = :UNIT_ID AND " +
                            "A.PROD_CLS_ID = :PROD_CLS_ID AND " +
                            "A.COLOR_ID = :COLOR_ID AND " +
                            "A.EDITION = :EDITION AND " +
                            "A.EGN_STR = :EGN_STR");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setBigDecimal("PROD_CLS_ID", prodClsId);
            namedStatement.setBigDecimal("COLOR_ID", colorId);
            namedStatement.setString("EDITION", edition);
            namedStatement.setString("EGN_STR", egnStr);
            ResultSet resultSet = namedStatement.executeQuery();
            boolean succeeded;
            if (recordSet != null) {
                // With a record set, the lookup counts as found when the set holds at least one
                // record after loading.
                RecordSetHelper.loadFromResultSet(resultSet, recordSet);
                succeeded = recordSet.recordCount() > 0;
            } else {
                // Without a record set only the first row is probed, and the result set is closed
                // here because nothing else reads it.
                succeeded = resultSet.next();
                resultSet.close();
            }
            namedStatement.close();
            // On a miss the message names the SD_STK_BXI caption and joins product class, colour
            // and EGN_STR with colons, for example 12:3:A1; unit ID and edition are left out. A
            // null message here raises an exception that the catch rethrows.
            if (!succeeded) {
                //<editor-fold defaultstate="collapsed" desc="设置错误异常">
                message.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                        DataModel.getDefault().getCaption("SD_STK_BXI"),
                        prodClsId + ":" + colorId + ":" + egnStr);
                //</editor-fold>
            }
            return succeeded;
        } catch (Exception e) {
            //<editor-fold defaultstate="collapsed" desc="设置错误异常">
            throw new RemoteException(ExceptionFormat.format(e));
            //</editor-fold>
        }
    }

    /**
     * key goes unchanged to ProvideHelper.composeSql as the caller's filter, and data.value must
     * already hold a RecordSet because none is created here.
     */
    public boolean list(Object key, VariantHolder<Object> data, VariantHolder<String> message) {
        try {
            //<editor-fold defaultstate="collapsed" desc="属性检查">
            AttributeJudger.checkEnabled("SD-BALANCE");
            //</editor-fold>
            //<editor-fold defaultstate="collapsed" desc="定义变量">
            //<editor-fold defaultstate="collapsed" desc="初始化数据集">
            RecordSet recordSet = (RecordSet) data.value;
            //</editor-fold>
            //<editor-fold defaultstate="collapsed" desc="初始化数据映射">
            HashMap<String, String> fieldMap = new HashMap<>();
            // Each output column name is paired with its table-qualified column in
            // STOCK_BXI_BASE_QUERY; keep the two in step when columns change.
            fieldMap.put("UNIT_ID", "A.UNIT_ID");
            fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
            fieldMap.put("PROD_CLS_CODE", "B.PROD_CLS_CODE");
            fieldMap.put("PROD_NAME", "B.PROD_NAME");
            fieldMap.put("COLOR_ID", "A.COLOR_ID");
            fieldMap.put("EDITION", "A.EDITION");
            fieldMap.put("SPEC_GRP_ID", "B.SPEC_GRP_ID");
            fieldMap.put("EGN_STR", "A.EGN_STR");
            fieldMap.put("SAT_ID", "A.SAT_ID");
            fieldMap.put("SAT_NUM", "D.SAT_NUM");
            fieldMap.put("BOX", "A.BOX");
            //</editor-fold>
            //</editor-fold>
            //<editor-fold defaultstate="collapsed" desc="执行操作">
            //<editor-fold defaultstate="collapsed" desc="取业主标识">
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            //</editor-fold>
            //<editor-fold defaultstate="collapsed" desc="权限校验">
            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                    .validate(null, "SD_STOCK_BXI_VIEW", Global.UNKNOWN_ID, message)) {
                // The permission check leaves its reason in message.value; throwing sends it to
                // the catch, which rewrites message through ExceptionFormat.
                throw new Exception(message.value);
            }
            //</editor-fold>
            //<editor-fold defaultstate="collapsed" desc="执行数据查询">
            NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
            // The statement text exists only after this call, so :UNIT_ID can be bound only
            // afterwards.
            ProvideHelper.composeSql(namedStatement, STOCK_BXI_BASE_QUERY, "A.UNIT_ID = :UNIT_ID", "",
                    "", "A.PROD_CLS_ID", key, fieldMap);
            namedStatement.setBigDecimal("UNIT_ID", ownerId);
            // An empty result still returns true, unlike get, which treats zero rows as failure.
            RecordSetHelper.loadFromResultSet(namedStatement.executeQuery(), recordSet);
            namedStatement.close();
            //</editor-fold>
            //</editor-fold>
            return true;
        } catch (Exception e) {
            //<editor-fold defaultstate="collapsed" desc="设置错误异常">
            ExceptionFormat.format(e, message);
            return false;
            //</editor-fold>
        }
    }

}
