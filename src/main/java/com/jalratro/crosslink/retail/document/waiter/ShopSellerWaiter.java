/*
 * Reads shop employee rows from SHOP_EMP, joined with the shop, its sales groups and personnel
 * names and numbers. get looks up one employee of a shop by personnel number using its own inline
 * copy of the query text. list runs SHOP_EMP_QUERY through ProvideHelper.composeSql, so that a
 * caller's condition is translated through a field map. Both run on the transaction's connection
 * from TxUnit and load rows with RecordSetHelper.
 */
package com.jalratro.crosslink.retail.document.waiter;

import com.jalratro.crosslink.retail.document.homeintf.ShopSellerHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class ShopSellerWaiter implements ShopSellerHome {
    public ShopSellerWaiter() {
    }

    /**
     * The inner select groups by shop, owner, employee and sales group to count SHOP_SG_DTL
     * members. SHOP_SG is matched where SG_ID equals EMPL_ID, so an employee with no such group
     * gets a null SG_ID. The outer IIF then turns that group's count of 0 into a null MBR_CNT.
     * EMPL_NUM comes from SYS_PRSNL_OWNER under the shop's owner.
     */
    private static final String SHOP_EMP_QUERY = "SELECT A.SHOP_ID, A.EMPL_ID, A.MIN_RT_DISC_RATE, A.SMPD_CODE, A.SG_ID, $"
                                                 +
                                                 "IIF$(A.SG_ID IS NULL, NULL, A.MBR_CNT) AS MBR_CNT, B.FULL_NAME AS EMPL_NAME, B.PRSNL_CODE AS EMPL_CODE, C.PRSNL_NUM AS EMPL_NUM FROM $"
                                                 +
                                                 "@ACCESS@($(SELECT A.SHOP_ID, B.OWNER_ID, A.EMPL_ID, A.MIN_RT_DISC_RATE, A.SMPD_CODE, C.SG_ID, COUN"
                                                 +
                                                 "T(D.SG_ID) AS MBR_CNT FROM ((SHOP_EMP A INNER JOIN SHOP B ON (A.SHOP_ID = B.SHOP_ID)) LEFT OUTER JOIN SHOP"
                                                 +
                                                 "_SG C ON (A.SHOP_ID = C.SHOP_ID AND A.EMPL_ID = C.SG_ID)) LEFT OUTER JOIN SHOP_SG_DTL D ON (C.SHOP"
                                                 +
                                                 "_ID = D.SHOP_ID AND C.SG_ID = D.SG_ID) GROUP BY A.SHOP_ID, B.OWNER_ID, A.EMPL_ID, A.MIN_RT_DISC_RA"
                                                 +
                                                 "TE, A.SMPD_CODE, C.SG_ID) A LEFT OUTER JOIN SYS_PRSNL B ON (A.EMPL_ID = B.PRSNL_ID)$@ACCESS@)$ LE"
                                                 +
                                                 "FT OUTER JOIN SYS_PRSNL_OWNER C ON (A.OWNER_ID = C.OWNER_ID AND A.EMPL_ID = C.PRSNL_ID) ";

    /**
     * Returns true when at least one row matches both shopId and emplNum. If dstList is null, only
     * existence is tested with next. Otherwise rows are loaded into dstList.value, which is
     * created as a TransientRecordSet when empty.
     */
    public boolean get(BigDecimal shopId, String emplNum, VariantHolder<Object> dstList,
                       VariantHolder<String> msg) throws RemoteException {
        try {
            if (dstList != null && dstList.value == null) {
                dstList.value = new TransientRecordSet();
            }
            RecordSet result = dstList != null ? (RecordSet) dstList.value : null;

            Connection con = TxUnit.getConnection();
            NamedStatement stmt = new NamedStatement(con);
            // This is the same text as SHOP_EMP_QUERY with a fixed WHERE appended, so a change to
            // one must be repeated in the other.
            stmt.prepare("SELECT A.SHOP_ID, A.EMPL_ID, A.MIN_RT_DISC_RATE, A.SMPD_CODE, A.SG_ID, $"
                         +
                         "IIF$(A.SG_ID IS NULL, NULL, A.MBR_CNT) AS MBR_CNT, B.FULL_NAME AS EMPL_NAME, B.PRSNL_CODE AS EMPL_CODE, C.PRSNL_NUM AS EMPL_NUM FROM $"
                         +
                         "@ACCESS@($(SELECT A.SHOP_ID, B.OWNER_ID, A.EMPL_ID, A.MIN_RT_DISC_RATE, A.SMPD_CODE, C.SG_ID, COUN"
                         +
                         "T(D.SG_ID) AS MBR_CNT FROM ((SHOP_EMP A INNER JOIN SHOP B ON (A.SHOP_ID = B.SHOP_ID)) LEFT OUTER JOIN SHOP"
                         +
                         "_SG C ON (A.SHOP_ID = C.SHOP_ID AND A.EMPL_ID = C.SG_ID)) LEFT OUTER JOIN SHOP_SG_DTL D ON (C.SHOP"
                         +
                         "_ID = D.SHOP_ID AND C.SG_ID = D.SG_ID) GROUP BY A.SHOP_ID, B.OWNER_ID, A.EMPL_ID, A.MIN_RT_DISC_RA"
                         +
                         "TE, A.SMPD_CODE, C.SG_ID) A LEFT OUTER JOIN SYS_PRSNL B ON (A.EMPL_ID = B.PRSNL_ID)$@ACCESS@)$ LE"
                         +
                         "FT OUTER JOIN SYS_PRSNL_OWNER C ON (A.OWNER_ID = C.OWNER_ID AND A.EMPL_ID = C.PRSNL_ID) "
                         +
                         " WHERE A.SHOP_ID = :SHOP_ID AND C.PRSNL_NUM = :PRSNL_NUM");
            stmt.setBigDecimal("SHOP_ID", shopId);
            stmt.setString("PRSNL_NUM", emplNum);
            ResultSet recordSet = stmt.executeQuery();
            boolean ret = false;
            if (result != null) {
                RecordSetHelper.loadFromResultSet(recordSet, result);
                ret = result.recordCount() > 0;
            } else {
                // Only this existence-only branch closes the ResultSet explicitly.
                ret = recordSet.next();
                recordSet.close();
            }
            stmt.close();
            // For example, a missing emplNum "0042" fills the second placeholder, after the
            // SHOP_EMP caption.
            if (!ret) {
                msg.value = MessageFormat.format(DataModel.getDefault().
                                                 getSentence(
                        "MSG_UNKNOWN_OBJECT"),
                                                 DataModel.getDefault().
                                                 getCaption("SHOP_EMP"),
                                                 emplNum);
            }
            return ret;
        } catch (Exception ex) {
            // Unlike list, errors here are thrown as RemoteException and msg is left unset.
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    /**
     * Same as the four-argument list with no extra condition, so every employee of the shop is
     * returned.
     */
    public boolean list(BigDecimal shopId, VariantHolder<Object> result,
                        VariantHolder<String> msg) {
        return list(shopId, null, result, msg);
    }

    /**
     * dstList.value must already hold a RecordSet, since unlike get this method does not create
     * one. Any error returns false with msg set.
     */
    public boolean list(BigDecimal shopId, Object condition, VariantHolder<Object> dstList,
                        VariantHolder<String> msg) {
        try {
            RecordSet result = (RecordSet) dstList.value;

            // Maps the column names callers use to the SQL expressions in SHOP_EMP_QUERY. A
            // condition on MBR_CNT is rewritten to the IIF expression, and one on EMPL_NUM to
            // C.PRSNL_NUM.
            HashMap fieldMap = new HashMap();
            fieldMap.put("SHOP_ID", "A.SHOP_ID");
            fieldMap.put("EMPL_ID", "A.EMPL_ID");
            fieldMap.put("MIN_RT_DISC_RATE", "A.MIN_RT_DISC_RATE");
            fieldMap.put("SMPD_CODE", "A.SMPD_CODE");
            fieldMap.put("SG_ID", "A.SG_ID");
            fieldMap.put("MBR_CNT", "$IIF$(A.SG_ID IS NULL, NULL, A.MBR_CNT)");
            fieldMap.put("EMPL_NAME", "B.FULL_NAME");
            fieldMap.put("EMPL_NUM", "C.PRSNL_NUM");
            fieldMap.put("EMPL_CODE", "B.PRSNL_CODE");

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // composeSql prepares stmt from the query, the fixed shop filter and the caller's
            // condition. SHOP_ID can only be bound after that.
            ProvideHelper.composeSql(stmt, SHOP_EMP_QUERY, "A.SHOP_ID = :SHOP_ID",
                                     "", "", "A.SMPD_CODE, C.PRSNL_NUM",
                                     condition, fieldMap);
            stmt.setBigDecimal("SHOP_ID", shopId);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), result);

            stmt.close();
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, msg);
            return false;
        }
    }

}
