/*
 * Reads electronic gift coupon rows from EGC. Each row is joined twice to SYS_UNIT to add the code
 * and name of the units in PS_DOC_UNIT_ID and CS_DOC_UNIT_ID. get fetches one coupon by deposit
 * account id and coupon serial, and listByDepositAccount loads every coupon of one deposit
 * account. Both run on the connection from TxUnit.getConnection(). They report failure
 * differently: get wraps every exception in a RemoteException, while listByDepositAccount writes
 * the error into errText and returns false.
 */
package com.jalratro.crosslink.customer.document.waiter;

import com.jalratro.crosslink.customer.document.homeintf.ElectronicGiftCouponHome;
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
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class ElectronicGiftCouponWaiter implements ElectronicGiftCouponHome {
    /**
     * Same select list and joins as the query in get, but with no WHERE clause;
     * listByDepositAccount hands it to composeSql along with its condition. The left outer joins
     * keep a coupon whose unit id has no SYS_UNIT row, and that coupon's unit code and name come
     * back null.
     */
    private final static String BASE_SQL =
            "SELECT A.DA_ID, A.EGC_SN, A.OPEN_DATE, A.EXPD_DATE, A.PAR_VAL, A.USABLE, A.PS_DOC_TYPE, A.PS_DOC_UNIT_ID, B.UNIT_CODE AS PS_DOC_UNIT_CODE, B.UNIT_NAME AS PS_DOC_UNIT_NAME, A.PS_DOC_NUM, A.CS_DOC_TYPE, A.CS_DOC_UNIT_ID, C.UNIT_CODE AS CS_DOC_UNIT_CODE, C.UNIT_NAME AS CS_DOC_UNIT_NAME, A.CS_DOC_NUM FROM ((EGC A LEFT OUTER JOIN SYS_UNIT B ON (A.PS_DOC_UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.CS_DOC_UNIT_ID = C.UNIT_ID)) ";

    /**
     * objParam must be an Object[] holding two BigDecimals, the DA_ID at index 0 and the EGC_SN at
     * index 1; any other shape fails a cast and surfaces as a RemoteException.
     */
    public boolean get(Object objParam, VariantHolder<Object> structure, VariantHolder<String> errText)
            throws RemoteException {
        try {
            BigDecimal daId = (BigDecimal) ((Object[]) objParam)[0];
            BigDecimal egcSn = (BigDecimal) ((Object[]) objParam)[1];

            // A holder whose value is null is given a new TransientRecordSet, so the caller finds
            // the rows in structure.value afterwards; a null holder means only existence is
            // checked.
            if (structure != null && structure.value == null) {
                structure.value = new TransientRecordSet();
            }
            RecordSet ds = structure != null ? (RecordSet) structure.value : null;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            String sql =
                    "SELECT A.DA_ID, A.EGC_SN, A.OPEN_DATE, A.EXPD_DATE, A.PAR_VAL, A.USABLE, A.PS_DOC_TYPE, A.PS_DOC_UNIT_ID, B.UNIT_CODE AS PS_DOC_UNIT_CODE, B.UNIT_NAME AS PS_DOC_UNIT_NAME, A.PS_DOC_NUM, A.CS_DOC_TYPE, A.CS_DOC_UNIT_ID, C.UNIT_CODE AS CS_DOC_UNIT_CODE, C.UNIT_NAME AS CS_DOC_UNIT_NAME, A.CS_DOC_NUM FROM ((EGC A LEFT OUTER JOIN SYS_UNIT B ON (A.PS_DOC_UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.CS_DOC_UNIT_ID = C.UNIT_ID)) WHERE A.DA_ID = :DA_ID AND A.EGC_SN = :EGC_SN";
            ns.prepare(sql);

            ns.setBigDecimal("DA_ID", daId);
            ns.setBigDecimal("EGC_SN", egcSn);

            boolean ret = false;

            ResultSet rs = ns.executeQuery();

            if (ds != null) {
                RecordSetHelper.loadFromResultSet(rs, ds);

                // Found means the loaded set has at least one record; for example, an unknown
                // serial loads zero records and ret is false.
                ret = ds.recordCount() > 0;
            } else {
                // Without a target set, advancing the cursor once is enough to learn whether a
                // matching row exists.
                ret = rs.next();
            }

            // Not found is reported through errText with a false return rather than an exception,
            // so errText must be non-null whenever a lookup can miss; the message takes the EGC
            // caption as argument 0 and the serial as argument 1.
            if (!ret)
                errText.value =
                        MessageFormat.format(DataModel.getDefault()
                                .getSentence("MSG_DOC_DOES_NOT_EXIST"),
                                DataModel.getDefault().getCaption("EGC"),
                                egcSn);

            return ret;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * list.value must already hold a RecordSet, because unlike get this method never creates one.
     * Returns true after loading, or false with the formatted error in errText.
     */
    public boolean listByDepositAccount(BigDecimal daId, VariantHolder<Object> list, VariantHolder<String> errText)
            throws RemoteException {
        try {
            RecordSet ds = (RecordSet) list.value;

            // Pairs each result column name with the qualified expression it comes from in
            // BASE_SQL for composeSql, e.g. PS_DOC_UNIT_CODE with B.UNIT_CODE and CS_DOC_UNIT_CODE
            // with C.UNIT_CODE.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("DA_ID", "A.DA_ID");
            map.put("EGC_SN", "A.EGC_SN");
            map.put("OPEN_DATE", "A.OPEN_DATE");
            map.put("EXPD_DATE", "A.EXPD_DATE");
            map.put("PAR_VAL", "A.PAR_VAL");
            map.put("USABLE", "A.USABLE");
            map.put("PS_DOC_TYPE", "A.PS_DOC_TYPE");
            map.put("PS_DOC_UNIT_ID", "A.PS_DOC_UNIT_ID");
            map.put("PS_DOC_UNIT_CODE", "B.UNIT_CODE");
            map.put("PS_DOC_UNIT_NAME", "B.UNIT_NAME");
            map.put("PS_DOC_NUM", "A.PS_DOC_NUM");
            map.put("CS_DOC_TYPE", "A.CS_DOC_TYPE");
            map.put("CS_DOC_UNIT_ID", "A.CS_DOC_UNIT_ID");
            map.put("CS_DOC_UNIT_CODE", "C.UNIT_CODE");
            map.put("CS_DOC_UNIT_NAME", "C.UNIT_NAME");
            map.put("CS_DOC_NUM", "A.CS_DOC_NUM");

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // The condition puts :DA_ID into the statement, so the binding below has to come after
            // this call; the null in the parameter slot means no caller-supplied parameter object
            // reaches composeSql.
            ProvideHelper.composeSql(ns, BASE_SQL, "A.DA_ID = :DA_ID", "", "",
                    "EGC_SN", null, map);

            ns.setBigDecimal("DA_ID", daId);

            ResultSet rs = ns.executeQuery();

            RecordSetHelper.loadFromResultSet(rs, ds);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errText);

            return false;
        }
    }
}
